/*
 * Defines an immutable record of flags, text and numeric fields that kotlinx.serialization can
 * encode and decode, with no behaviour of its own.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input with any keys absent. Nullable numbers
 * keep "absent" apart from zero, and each Inconnue or Inconnu flag sits beside the field sharing
 * its stem.
 */
@Serializable
data class AssemblageBoulonne(
    val actif: Boolean = false,
    val jeuDeBrides: Boolean = false,
    val chapelle: Boolean = false,
    val formeBride: String = "",
    val matiere: String = "",
    val diametreBride: Double? = null,
    val seriePN: String = "",
    val nombreBoulons: Int? = null,
    val diametreBoulons: Double? = null,
    val matiereTiges: String = "",
    val matiereTigesInconnue: Boolean = false,
    val resistanceRupture: String = "",
    val resistanceRuptureInconnue: Boolean = false,
    val nombreResserrage: Int? = null,
    val nombreResserrageInconnu: Boolean = false,
    val goujon: Boolean = false
)
