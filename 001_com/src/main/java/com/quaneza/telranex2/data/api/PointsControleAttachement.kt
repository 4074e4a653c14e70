/*
 * Loads attachment control points for di at the given revision, both sent as path segments to
 * pointsControle.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.PointControle

suspend fun TelranexApi.pointsControleAttachement(
    di: Long,
    revision: Int
): List<PointControle> {
    return pointsControle("recup_verif_attachement_colmatage/$di/$revision")
}
