/*
 * A loan record for kotlinx.serialization; dates stay plain strings and are never parsed here.
 */
package com.quaneza.telranex2.data.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input lacking any field still decodes.
 */
@Serializable
data class PretThor(
    val id: Long = 0,
    val emprunteur: String = "",
    val destination: String? = null,
    val dateSortie: String? = null,
    val dateRetourPrevue: String? = null,
    val dateRetour: String? = null,
    val remarques: String? = null
)
