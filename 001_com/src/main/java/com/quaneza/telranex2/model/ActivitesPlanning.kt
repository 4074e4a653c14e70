/*
 * Four serializable boolean flags, each false when its key is absent from decoded input.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The key prise_de_cote maps to priseDeCote, and the other keys match their property names.
 */
@Serializable
data class ActivitesPlanning(
    val colmatage: Boolean = false,
    val obturation: Boolean = false,
    val resine: Boolean = false,
    @SerialName("prise_de_cote") val priseDeCote: Boolean = false,
)
