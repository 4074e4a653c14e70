/*
 * One attachment line of a dossier (colmatage), as listed by the server and read by the
 * attachments tab: amount, reinjection number and the state flags.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

@Serializable
data class Attachement(
    val id: Long = 0,
    val idDevis: Long = 0,
    val totalHt: Double = 0.0,
    val numeroReinjection: Int = 0,
    val caInjecte: Boolean = false,
    val offert: Boolean = false,
    val fictif: Boolean = false,
    val envoiCompta: Boolean = false,
    val ponticelli: Boolean = false,
)
