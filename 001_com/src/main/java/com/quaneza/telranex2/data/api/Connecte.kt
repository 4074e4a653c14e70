package com.quaneza.telranex2.data.api

import kotlinx.serialization.Serializable

/** Métadonnées de connexion */
@Serializable
data class Connecte(
    val instance: String,
    val login: String,
    val nom: String = "",
    val poste: String = "",
    val ecran: String = "",
    /** NR de devis que l'utilisateur traite actuellement */
    val devis: List<Long> = emptyList()
)
