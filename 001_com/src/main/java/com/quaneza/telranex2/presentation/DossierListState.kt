package com.quaneza.telranex2.presentation

import com.quaneza.telranex2.model.CriteresDossiers
import com.quaneza.telranex2.model.DossierResume
import com.quaneza.telranex2.model.EtatDossier

/**
 * État de l'écran de la liste : critères + liste.
 * - [erreur] non-null = message d'erreur à afficher.
 * - [echecActualisationAuto] : message de la dernière actualisation auto
 *   avortée.
 * - [compteursEtats] : compteurs par état (non-null = à afficher).
 */
data class DossierListState(
    val criteres: CriteresDossiers = CriteresDossiers(),
    val chargement: Boolean = false,
    val dossiers: List<DossierResume> = emptyList(),
    val erreur: String? = null,
    val derniereActualisation: Long? = null,
    val echecActualisationAuto: String? = null,
    val compteursEtats: Map<EtatDossier, Int>? = null,
)
