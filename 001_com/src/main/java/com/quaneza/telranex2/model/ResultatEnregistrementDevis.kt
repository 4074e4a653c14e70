/*
 * Pairs a message with a devis and a numero, either of which may be null.
 */
package com.quaneza.telranex2.model

data class ResultatEnregistrementDevis(
    val devis: DevisLu?,
    val message: String,
    val numero: Long?
)
