package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

/**
 * Represente un fichier image attache a un intervention.
 * La miniature (miniatureBase64) est conservee encodee en Base64.
 */
@Serializable
data class Fichier(
    val id: Long,
    val nom: String,
    val url: String = "",  // URL du fichier original (vide par defaut)
    val miniatureUrl: String = "",  // URL de la miniature (vide par defaut)
    val rotation: Int = 0,
    val miniatureBase64: String = ""  // Miniature encodee en Base64
)
