/*
 * One tool as listed by a THOR search, with the fields the local search looks into.
 */
package com.quaneza.telranex2.data.api

import kotlinx.serialization.Serializable

/**
 * Every property but the id has a default, so input lacking any field still decodes.
 */
@Serializable
data class OutilThor(
    val id: Long,
    val identification: String = "",
    val nom: String? = null,
    val numeroSerie: String? = null,
    val type: String? = null,
    val fabricant: String? = null,
    val specifications: String? = null,
    val imputation: String? = null,
    val localisation: String? = null,
    val detenteur: String? = null,
)
