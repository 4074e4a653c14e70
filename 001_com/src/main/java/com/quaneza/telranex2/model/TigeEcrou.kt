/*
 * Serializable record of an id and three required, non-null string fields.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

@Serializable
data class TigeEcrou(
    val id: Long,
    val repere: String,
    val numeroCoulee: String,
    val numeroCommande: String,
)
