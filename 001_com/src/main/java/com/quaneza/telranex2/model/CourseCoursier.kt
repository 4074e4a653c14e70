/*
 * Holds one courier trip line decoded by kotlinx.serialization; every field has a default, so a
 * missing key decodes to zero or an empty string instead of failing.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName keys, not the Kotlin property names, must match the JSON exactly.
 */
@Serializable
data class CourseCoursier(
    @SerialName("id_ligne") val idLigne: Long = 0,
    @SerialName("destination") val destination: String = "",
    @SerialName("fournisseur") val fournisseur: String = "",
    @SerialName("type_course") val typeCourse: String = "",
    @SerialName("tarif_achat_hors_carge_carburant") val achatHorsCarburant: Double = 0.0,
    @SerialName("tarif_avec_surcharge_carburant") val achatAvecCarburant: Double = 0.0,
    @SerialName("ht_vente") val htVente: Double = 0.0,
)
