/*
 * Groups five technician and client strings for serialization, each defaulting to empty.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

/**
 * Empty defaults let decoding succeed when any field is absent.
 */
@Serializable
data class Validation(
    val technicienNom: String = "",
    val technicienDate: String = "",
    val clientNom: String = "",
    val clientMail: String = "",
    val clientDate: String = ""
)
