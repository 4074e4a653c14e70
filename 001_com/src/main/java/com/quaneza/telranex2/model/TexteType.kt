/*
 * Serializable id, lib and famille record; every field has a default, so input may omit any.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

@Serializable
data class TexteType(
    val id: Long = 0L,
    val lib: String = "",
    val famille: String = ""
)
