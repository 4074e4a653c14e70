/*
 * Holds one serializable line record whose computed totalHt multiplies quantite by prixVente,
 * counting either null value as zero.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

@Serializable
data class LigneDevis(
    val id: Long,
    val reference: String = "",
    val designation: String = "",
    val codeService: String = "",
    val moFo: String = "",
    val quantite: Double? = null,
    val prixVente: Double? = null
) {
    /**
     * Example: quantite 3.0 with null prixVente gives 0.0.
     */
    val totalHt: Double get() = (quantite ?: 0.0) * (prixVente ?: 0.0)
}
