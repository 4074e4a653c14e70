package com.quaneza.telranex2.presentation

import com.quaneza.telranex2.data.api.ControleThor
import com.quaneza.telranex2.data.api.FicheOutilThor
import com.quaneza.telranex2.data.api.OutilThor
import com.quaneza.telranex2.data.api.PretThor

/** État de la fiche d'un outil, avec ses contrôles et ses prêts. */
data class FicheOutilState(
    val id: Long,
    val resume: OutilThor,
    val chargement: Boolean = true,
    val fiche: FicheOutilThor? = null,
    val controles: List<ControleThor> = emptyList(),
    val prets: List<PretThor> = emptyList(),
    val erreur: String? = null,
)
