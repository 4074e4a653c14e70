/*
 * Holds three text search criteria, each empty by default.
 */
package com.quaneza.telranex2.model

data class CriteresDevis(
    val numeroDevis: String = "",
    val numeroOt: String = "",
    val global: String = "",
) {
    /**
     * Criteria made only of whitespace also count as empty.
     */
    val vides: Boolean get() = numeroDevis.isBlank() && numeroOt.isBlank() && global.isBlank()
}
