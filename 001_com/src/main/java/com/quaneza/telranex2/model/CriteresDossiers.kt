/*
 * Groups eight text search filters, each empty by default so callers set only the ones they need.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

/**
 * Because every field has a default, any of them may be absent from serialized input.
 */
@Serializable
data class CriteresDossiers(
    val numeroDi: String = "",
    val numeroDossier: String = "",
    val societe: String = "",
    val site: String = "",
    val demandeur: String = "",
    val appareil: String = "",
    val unite: String = "",
    val numeroOt: String = "",
) {
    // Vrai si tous les champs sont vides.
    val vides: Boolean get() = listOf(numeroDi, numeroDossier, societe, site, demandeur, appareil, unite, numeroOt).all { it.isBlank() }
}
