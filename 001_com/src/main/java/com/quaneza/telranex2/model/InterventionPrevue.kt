/*
 * Holds a planned intervention's details as one optional integer and a set of yes/no flags, all of
 * which default to unset or false.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, fields missing from the input take these defaults, so a partial
 * record still decodes.
 */
@Serializable
data class InterventionPrevue(
    val faisabilite: Int? = null,
    val collier: Boolean = false,
    val boiteUsine: Boolean = false,
    val boitePremoulee: Boolean = false,
    val pe: Boolean = false,
    val reinjection: Boolean = false,
    val changementTiges: Boolean = false,
    val poseBagues: Boolean = false,
    val speciale: Boolean = false,
    val preventif: Boolean = false,
    val marcheArret: Boolean = false,
    val soumiseAm2017: Boolean = false
)
