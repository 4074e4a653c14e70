/*
 * Valve leak section of an information request: leak, locking, position, whether the stems can be
 * taken down or sawn and by whom, and the state of the valve body.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

@Serializable
data class Vanne(
    val fuiteVanne: Boolean = false,
    val condamnation: Boolean = false,
    val positionOuverte: Boolean = false,
    val tigesDemontables: Boolean = false,
    val demontagePresto: Boolean = false,
    val demontageClient: Boolean = false,
    val scierTige: Boolean = false,
    val scierPresto: Boolean = false,
    val scierClient: Boolean = false,
    val corpsPerce: Boolean = false,
    val corpsFissure: Boolean = false,
)
