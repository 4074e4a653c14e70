/*
 * Serializable signer record; every field defaults to an empty string.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

@Serializable
data class Signature(
    val nom: String = "",
    val date: String = "",
    val imagePngBase64: String = ""        // PNG encodé base64
)
