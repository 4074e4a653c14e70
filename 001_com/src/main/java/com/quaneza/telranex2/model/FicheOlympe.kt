/*
 * Holds one record as an immutable data class; every field has a default, so an empty record can
 * be built and then filled with copy, and societe is derived from site and compte.
 */
package com.quaneza.telranex2.model

/**
 * The defaults start a record at quantite 1 and state EN_ATTENTE; pointe is nullable, so it has a
 * third state besides true and false.
 */
data class FicheOlympe(
    val date: String = "",
    val imputation: String = "",
    val compte: String = "",
    val site: String = "",
    val demandeur: String = "",
    val numDossier: String = "",
    val numDevis: String = "",
    val quantite: Int = 1,
    val intervention: String = "BI BOITE INJECTÉE",
    val numAttachement: String = "",
    val attRecuLe: String = "",
    val numCommande: String = "",
    val dateCommande: String = "",
    val numPV: String = "",
    val datePV: String = "",
    val appareil: String = "",
    val intervenant: String = "",
    val etat: EtatFicheOlympe = EtatFicheOlympe.EN_ATTENTE,
    val montantHT: Double = 0.0,
    val pointe: Boolean? = null,
    val modifiePar: String = "",
    val modifieLe: String = ""
) {
    /**
     * This is recomputed on each read and is not a constructor property, so it takes no part in
     * equals, hashCode or copy. A site of "  " counts as blank and falls back to compte, even if
     * compte is also empty.
     */
    val societe: String get() = if (site.isBlank()) compte else site
}
