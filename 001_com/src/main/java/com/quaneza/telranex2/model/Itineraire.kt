package com.quaneza.telranex2.model

/** Itinéraire calculé. */
data class Itineraire(
    val depart: String,
    val arrivee: String,
    val distanceMetres: Long,
    val dureeSecondes: Long,
    val peages: Double?,
    val trace: List<Pair<Double, Double>>,
    val source: String,
    /** Péage classe 2 (PL) si disponible. */
    val peagesClasse2: Double? = null,
    /** Origine du montant des péages, si connue. */
    val sourcePeages: String? = null,
)
