/*
 * Holds one planning record as decoded by kotlinx.serialization: an intervention, its assigned
 * technicians and its reference lists.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any of these keys still decodes, for example with
 * an empty technician list.
 */
@Serializable
data class FichePlanning(
    @SerialName("intervention") val intervention: InterventionPlanning = InterventionPlanning(),
    @SerialName("techniciens_affectes") val techniciens: List<SalariePlanning> = emptyList(),
    @SerialName("referentiels") val referentiels: ReferentielsPlanning = ReferentielsPlanning()
)
