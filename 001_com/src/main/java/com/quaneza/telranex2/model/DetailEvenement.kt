/*
 * Full detail of one journal event, named like EvenementJournal, plus who handled it and when,
 * the description and the attachment thumbnail (Base64, empty when none).
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

@Serializable
data class DetailEvenement(
    val id: Long = 0,
    val date: String = "",
    val heure: String = "",
    val motif: String = "",
    val description: String = "",
    val niveau: Int = 3,
    val enregistrePar: String = "",
    val traitePar: String = "",
    val traiteLe: String = "",
    val miniaturePieceJointe: String = "",
)
