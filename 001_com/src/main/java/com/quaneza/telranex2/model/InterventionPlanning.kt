/*
 * Models one planned intervention as a serializable record, mapping each property to a snake_case
 * JSON key and grouping dates, activities and relations into nested objects.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any key,
 * falling back to zero, an empty string or a freshly constructed nested object.
 */
@Serializable
data class InterventionPlanning(
    @SerialName("id_planning_intervention")
    val id: Long = 0,
    @SerialName("num_dossier_inter")
    val numeroDossier: String = "",
    @SerialName("num_di")
    val numeroDi: Long = 0,
    @SerialName("demandeur")
    val demandeur: String = "",
    @SerialName("descriptif_court")
    val descriptif: String = "",
    @SerialName("niveau_importance")
    val importance: Int = 0,
    @SerialName("dates")
    val dates: DatesPlanning = DatesPlanning(),
    @SerialName("activites")
    val activites: ActivitesPlanning = ActivitesPlanning(),
    @SerialName("relations")
    val relations: RelationsPlanning = RelationsPlanning(),
    @SerialName("titre_genere")
    val titre: String = ""
)
