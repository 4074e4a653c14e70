package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.DemandeInfos

// =====================================================================
//  FICHE COLMATAGE
// =====================================================================

data class FicheColmatage(
    val client: String,
    val site: String,
    val demandeInfos: DemandeInfos,
)
