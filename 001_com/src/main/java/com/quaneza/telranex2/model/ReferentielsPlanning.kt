/*
 * Holds the staff, intervention-type and sector reference lists for planning, decoded with
 * kotlinx.serialization from snake_case keys.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each list defaults to empty, so a payload missing any key still decodes and that list is empty.
 */
@Serializable
data class ReferentielsPlanning(
    @SerialName("salaries_disponibles")
    val salaries: List<SalariePlanning> = emptyList(),
    @SerialName("types_intervention")
    val typesIntervention: List<TypeInterventionPlanning> = emptyList(),
    @SerialName("secteurs")
    val secteurs: List<SecteurPlanning> = emptyList(),
)
