/*
 * Documents handed to the client with an intervention report, one flag each, and the free list
 * of the other documents.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

@Serializable
data class DocumentsTransmis(
    val demandeInfos: Boolean = false,
    val noteDeCalcul: Boolean = false,
    val procedure: Boolean = false,
    val bilan: Boolean = false,
    val fds: Boolean = false,
    val ccpu: Boolean = false,
    val qmosQs: Boolean = false,
    val autres: Boolean = false,
    val autresListe: String = "",
)
