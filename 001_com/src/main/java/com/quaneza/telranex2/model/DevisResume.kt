/*
 * Holds a read-only summary record keyed by a required id. Every other field defaults to empty
 * text, zero or false, so callers can pass only the values they have.
 */
package com.quaneza.telranex2.model

data class DevisResume(
    val id: Long,
    val societe: String = "",
    val site: String = "",
    val date: String = "",
    val demandeur: String = "",
    val numeroDossier: String = "",
    val appareil: String = "",
    val unite: String = "",
    val totalHt: Double = 0.0,
    val attachementSigne: Boolean = false,
    val sousTraite: Boolean = false,
    val enConcurrence: Boolean = false,
    val statut: Int = 0,
)
