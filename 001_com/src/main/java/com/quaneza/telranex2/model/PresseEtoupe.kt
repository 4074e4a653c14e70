/*
 * Holds flags and text fields, where only injectionRisqueMouvementTige is nullable, so it can stay
 * unset apart from false.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode to those defaults.
 */
@Serializable
data class PresseEtoupe(
    val actif: Boolean = false,
    val injectionRisqueMouvementTige: Boolean? = null,
    val tigesCorrodees: Boolean = false,
    val diametreTige: String = "",
    val presseFouloirDeforme: Boolean = false,
    val matiere: String = ""
)
