/*
 * Serializable container for three TexteType lists; any list missing from the input decodes as
 * empty.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

@Serializable
data class TextesTypes(
    val typesFuites: List<TexteType> = emptyList(),
    val typesPieces: List<TexteType> = emptyList(),
    val typesCharges: List<TexteType> = emptyList(),
)
