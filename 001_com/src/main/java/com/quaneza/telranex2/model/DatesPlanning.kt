package com.quaneza.telranex2.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ─── Dates / Planning ─────────────────────────────────────────────────────────
@Serializable
data class DatesPlanning(
    @SerialName("date_intervention_reelle") val date: String  = "",
    @SerialName("date_heure_debut")         val dateHeureDebut: Long    = 0,
    @SerialName("date_heure_fin")           val dateHeureFin:   Long    = 0,
    @SerialName("heure_debut")              val heureDebut: String      = "",
    @SerialName("heure_fin")                val heureFin: String        = ""
)
