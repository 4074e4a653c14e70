package com.quaneza.telranex2.data.api

import kotlinx.serialization.Serializable

/**
 * Compteurs THOR ; un champ absent vaut 0.
 */
@Serializable
data class CompteursThor(
    val tous: Int = 0,
    val actif: Int = 0,
    val fnc: Int = 0,
    val rebus: Int = 0,
    val interdit: Int = 0,
    val horsService: Int = 0,
)
