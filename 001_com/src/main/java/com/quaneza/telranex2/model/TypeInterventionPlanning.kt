package com.quaneza.telranex2.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Microplanning : type d'intervention + activités qu'il induit.
@Serializable
data class TypeInterventionPlanning(
    val id: Long = 0,
    val designation: String = "",
    @SerialName("activite_colmatage") val colmatage: Boolean = false,
    @SerialName("activite_resine") val resine: Boolean = false,
    @SerialName("activite_obturation") val obturation: Boolean = false,
)
