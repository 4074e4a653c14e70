/*
 * The client linked to a planning slot, stored like SitePlanning and SecteurPlanning: an id and a
 * name, both defaulting so missing keys decode.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClientPlanning(
    @SerialName("id")
    val id: Long = 0,
    @SerialName("nom")
    val nom: String = "",
)
