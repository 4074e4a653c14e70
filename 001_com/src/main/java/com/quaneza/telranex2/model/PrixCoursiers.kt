package com.quaneza.telranex2.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Tarif Coursiers : courses + taux de surcharge. */
@Serializable
data class PrixCoursiers(
    val courses: List<CourseCoursier> = emptyList(),
    @SerialName("taux_surcharge") val tauxSurcharge: Double? = null,
)
