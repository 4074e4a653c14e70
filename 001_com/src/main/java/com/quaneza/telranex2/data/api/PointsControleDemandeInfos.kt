/*
 * Loads control points for di through pointsControle, with di as the only path parameter.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.PointControle

suspend fun TelranexApi.pointsControleDemandeInfos(di: Long): List<PointControle> {
    return pointsControle("recup_verif_di_colmatage/$di")
}
