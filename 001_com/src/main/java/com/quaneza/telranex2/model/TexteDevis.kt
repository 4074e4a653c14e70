/*
 * Serializable record pairing a required id with a text that is empty when not supplied.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

@Serializable
data class TexteDevis(
    val id: Long,
    val texte: String = ""
)
