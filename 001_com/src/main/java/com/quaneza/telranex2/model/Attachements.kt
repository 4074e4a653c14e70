package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

/**
 * Represents the state of the attachments.
 *
 * @property liste The list of files attached.
 * @property afficherEnvoiPonti Whether the send option should be shown.
 */
@Serializable
data class Attachements(
    val liste: List<Attachement> = emptyList(),
    val afficherEnvoiPonti: Boolean = false
)
