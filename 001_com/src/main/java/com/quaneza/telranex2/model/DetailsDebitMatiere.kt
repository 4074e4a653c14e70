/*
 * Immutable value holding cost lines, optional prices and text fields for HN and HS; totalFab is
 * recomputed from lignes on every read, never stored.
 */
package com.quaneza.telranex2.model

/**
 * Nullable numbers keep "unset" apart from zero, while strings default to empty and ids to 0, so a
 * default instance gives totalFab 0.0.
 */
data class DetailsDebitMatiere(
    val prixMaxAcier: Double? = null,
    val lignes: List<LigneCoutFab> = emptyList(),
    val etudeHn: String = "",
    val etudeHs: String = "",
    val volumePates: Double? = null,
    val robinets12: Int? = null,
    val robinets14: Int? = null,
    val prixFabHn: Double? = null,
    val prixFabHs: Double? = null,
    val prixSpe: Double? = null,
    val prixFabUrg: Double? = null,
    val delaisFabHn: String = "",
    val delaisFabHs: String = "",
    val commentaires: String = "",
    val deltaHn: String = "",
    val deltaHs: String = "",
    val observations: String = "",
    val idCompte: Long = 0,
    val idSite: Long = 0   // Lien vers le site
) {
    // Somme des totaux HT de toutes les lignes
    val totalFab: Double
        get() = lignes.sumOf { it.totalHt }
}
