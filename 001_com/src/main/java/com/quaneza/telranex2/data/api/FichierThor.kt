package com.quaneza.telranex2.data.api

import kotlinx.serialization.Serializable

/** Un fichier joint a Thor. */
@Serializable
data class FichierThor(
    val id: Long,
    val nom: String = "",
    val contentType: String = "application/octet-stream",
    val taille: Long = 0L,
    val dateAjout: String? = null,
)
