package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

/**
 * Modèle de données pour le contrôle dossier
 */

@Serializable
data class ControleDossier(
    val revision: Int = 0,  // Compteur de révisions
    val revisionMax: Int = 0,
    val demandeInfos: List<PointControle> = emptyList(),
    val bilan: List<PointControle> = emptyList(),
    val attachement: List<PointControle> = emptyList(),
    val elementsAnnexes: List<PointControle> = emptyList(),
    val aucunBilan: Boolean = false
)
