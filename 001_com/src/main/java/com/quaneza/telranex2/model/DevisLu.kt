/*
 * Pairs a Devis with optional journal and indices text, null when absent.
 */
package com.quaneza.telranex2.model

data class DevisLu(
    val devis: Devis,
    val journal: String? = null,
    val indices: String? = null
)
