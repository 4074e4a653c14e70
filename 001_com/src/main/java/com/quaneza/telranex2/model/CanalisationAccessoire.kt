/*
 * Holds one pipe accessory's type, material and damage findings as a serializable value.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input missing any field; both measurements
 * stay null unless given.
 */
@Serializable
data class CanalisationAccessoire(
    val type                 : String  = "",
    val matiere              : String  = "",
    val fissureLongitudinale : Boolean = false,
    val fissureCirculaire    : Boolean = false,
    val longueurFissureMm    : Double? = null,
    val trouDansSoudure      : Boolean = false,
    val trouParCorrosion     : Boolean = false,
    val trouParErosion       : Boolean = false,
    val releveEpaisseurMm    : Double? = null
)
