package com.quaneza.telranex2.model

/**
 * Ligne du tableau de coût de fabrication.
 */
data class LigneCoutFab(
    val id: Long,
    val designation: String = "",
    /** Quantité, nullable. */
    val quantite: Double? = null,
    /** Taux, nullable. */
    val taux: Double? = null,
    /** Coefficient appliqué au total de la ligne. */
    val coefficient: Double = 1.0
) {
    /** Total HT = Quantité × Taux × Coefficient. Une case vide compte pour 0. */
    val totalHt: Double
        get() = (quantite ?: 0.0) * (taux ?: 0.0) * coefficient
}
