/*
 * Serializable holder of three independent Boolean flags, each defaulting to false when missing
 * from decoded input.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

@Serializable
data class MoyenFourni(
    val requis: Boolean = false,
    val parClient: Boolean = false,
    val parPF: Boolean = false
)
