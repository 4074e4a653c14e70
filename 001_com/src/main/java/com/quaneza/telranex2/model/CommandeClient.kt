/*
 * Serializable holder of five client order references as strings; each defaults to empty when
 * absent from decoded input.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

@Serializable
data class CommandeClient(
    val numeroAvis: String = "",
    val numeroOt: String = "",
    val numeroOrdre: String = "",
    val numeroCommande: String = "",
    val refInterneClient: String = ""
)
