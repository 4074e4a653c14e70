/*
 * Serializable site record with numeric id and town; missing fields take their defaults.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SitePlanning(
    @SerialName("id")
    val id: Long = 0L,
    @SerialName("ville")
    val ville: String = ""
)
