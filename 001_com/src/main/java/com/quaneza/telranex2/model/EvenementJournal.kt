package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

/**
 * Entrée du journal.
 */
@Serializable
data class EvenementJournal(
    val id: Long,
    val date: String,
    /** Heure de l’événement, vide par défaut. */
    val heure: String = "",
    val motif: String,
    val enregistrePar: String,
    val niveau: Int,
)
