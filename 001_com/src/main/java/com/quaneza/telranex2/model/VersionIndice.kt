package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

/**
 * Version d'un [Devis] : expose l'`indice`, l'`horodatage` et l'`utilisateur` avec le devis
 * correspondant.
 *
 * @property indice index de version du devis.
 * @property horodatage date de la version.
 * @property utilisateur auteur de la version (vide par défaut).
 * @property devis devis de cette version.
 */
@Serializable
data class VersionIndice(
    val indice: Int,
    val horodatage: Long,
    val utilisateur: String = "",
    val devis: Devis,
)
