/*
 * Holds one tool record as the API exchanges it, encoded and decoded through
 * kotlinx.serialization; every date field is kept as a raw string and is not parsed here.
 */
package com.quaneza.telranex2.data.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload that leaves out any key still decodes: a missing id
 * becomes 0 and the missing nullable fields become null.
 */
@Serializable
data class FicheOutilThor(
    val id: Long = 0,
    val identification: String = "",
    val nom: String? = null,
    val fabricant: String? = null,
    val numeroSerie: String? = null,
    val type: String? = null,
    val specifications: String? = null,
    val localisation: String? = null,
    val dateFabrication: String? = null,
    val dateRebusPrevue: String? = null,
    val dateRebus: String? = null,
    val proprietaire: String? = null,
    val imputation: String? = null,
    val periodicite: String? = null,
    val dateMiseService: String? = null,
    val dateProchainControle: String? = null,
    val annotations: String? = null,
    val interditDepuis: String? = null,
    val interditMotif: String? = null,
    /** Date à partir de laquelle l'outil est hors-service. */
    val horsServiceDepuis: String? = null,
)
