/*
 * Loads annex control points for di through pointsControle, with a fixed trailing 0 path segment.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.PointControle

suspend fun TelranexApi.pointsControleAnnexes(di: Long): List<PointControle> {
    return pointsControle("recup_verif_annexe_colmatage/${di}/0")
}
