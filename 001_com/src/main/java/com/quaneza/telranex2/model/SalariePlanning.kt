/*
 * Serializable record tying a planning entry to an employee, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization accepts input that omits any of these
 * keys.
 */
@Serializable
data class SalariePlanning(
    @SerialName("id_tech_planning") val idTechPlanning: Long = 0,
    @SerialName("id_salarie") val idSalarie: Long = 0,
    val nom: String = "",
    val prenom: String = "",
    @SerialName("nom_complet") val nomComplet: String = "",
)
