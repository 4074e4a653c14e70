/*
 * Reinforcements counted in an intervention report: one count per kind, then a free "other" kind
 * with its own optional count.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

@Serializable
data class Renforts(
    val collierRetenue: Int = 0,
    val crapots: Int = 0,
    val systemeMaintien: Int = 0,
    val jeuCrapots: Int = 0,
    val barreaux: Int = 0,
    val demiCollier: Int = 0,
    val support: Int = 0,
    val etrier: Int = 0,
    val autre: String = "",
    val autreNombre: Int? = null,
)
