/*
 * One periodic check of a THOR tool; its id gives the check's attached files.
 */
package com.quaneza.telranex2.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ControleThor(
    val id: Long,
    val dateControle: String? = null,
)
