/*
 * Pairs a document type with an optional file and Base64 thumbnail, marked for
 * kotlinx.serialization.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

@Serializable
data class DocumentBE(
    val type: TypeDocumentBE,
    val fichier: Fichier? = null,
    val miniatureBase64: String = "",
) {
    /**
     * Counts as present when either a file is set or the thumbnail text is non-empty.
     */
    val present: Boolean get() = fichier != null || miniatureBase64.isNotEmpty()
}
