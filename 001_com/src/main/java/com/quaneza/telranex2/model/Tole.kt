/*
 * Immutable serializable record of a Long id and five strings, compared by value.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

@Serializable
data class Tole(
    val id:Long,
    val repere: String,
    val numeroCoulee: String,
    val numeroOrdre: String,
    val numeroCommande: String,
    val nuance: String
)
