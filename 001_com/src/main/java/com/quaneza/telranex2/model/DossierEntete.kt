package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

/**
 * Résumé léger d'un dossier : identifiants, client, site et statut éventuel.
 */
@Serializable
data class DossierEntete(
    val id: Long,
    val numeroDI: Int,
    val numeroDossier: String,
    val client: String,
    val site: String = "",
    val statut: StatutDossier? = null,
)
