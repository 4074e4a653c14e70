package com.quaneza.telranex2.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Secteur d'organisation du planning. */
@Serializable
data class SecteurPlanning(
    @SerialName("id")
    val id: Long = 0,
    @SerialName("nom")
    val nom: String = "",
)
