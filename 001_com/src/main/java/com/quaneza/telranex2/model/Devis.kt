/*
 * Holds one quote as a serializable record and derives its totals from its priced lines on every
 * read. FO and MO totals come from the lines only when every line is classed MO or FO; otherwise
 * they fall back to the entered totals.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a quote can be built or decoded from any subset of fields; the
 * computed totals have no backing field and are not serialized.
 */
@Serializable
data class Devis(
    val numero: String = "",
    val indice: Int = 0,
    val saisiPar: String = "",
    val saisiLe: String = "",
    val modifieLe: String = "",
    val idDossierTelranex: Long = 0,
    val numeroReinjection: Int = 0,
    val numeroDi: Long = 0,
    val idCompteClient: Long = 0,
    val idSiteClient: Long = 0,
    val idSiteSociete: Long = 0,
    val observations: String = "",
    val redacteur: String = "",
    val attachementSigne: Boolean = false,
    val mailEnvoye: Boolean = false,
    val date: String = "",
    val numeroDossier: String = "",
    val numeroOt: String = "",
    val imputation: String = "",
    val vRef: String = "",
    val numeroContrat: String = "",
    val pression: Double? = null,
    val temperature: Double? = null,
    val unite: String = "",
    val appareil: String = "",
    val delaisType: String = "",
    val delais: String = "",
    val societe: String = "",
    val site: String = "",
    val civilite: String = "M.",
    val demandeur: String = "",
    val email: String = "",
    val remarque: String = "",
    val enConcurrence: Boolean = false,
    val plusValue: Boolean = false,
    val montantPlusValue: Double? = null,
    val sousTraite: Boolean = false,
    val typeImpression: Int = 4,

    // Texte des différentes sections
    val typesFuites: List<TexteDevis> = emptyList(),
    val typesPieces: List<TexteDevis> = emptyList(),
    val chargesClient: List<TexteDevis> = emptyList(),

    // Lignes chiffrées
    val lignes: List<LigneDevis> = emptyList(),

    // Totaux FO/MO saisis, utilisés quand les lignes ne sont pas classées FO/MO.
    // null = non renseigné.
    val totalHtFo: Double? = null,
    val totalHtMo: Double? = null,
    // Remise globale en %
    val remiseGlobale: Double? = null
) {
    // Sums every line whatever its class; with totalHt 200 and remiseGlobale 10, totalRemise gives
    // 200 × 0.9 = 180, and a null discount counts as 0.
    val totalHt: Double get() = lignes.sumOf { it.totalHt }

    // Totaux recalculés depuis les lignes, classées par MO/FO.
    val totalFoCalcule: Double get() = lignes.filter { it.moFo == "FO" }.sumOf { it.totalHt }
    // A line whose moFo is neither MO nor FO still counts in totalHt but in neither computed
    // total.
    val totalMoCalcule: Double get() = lignes.filter { it.moFo == "MO" }.sumOf { it.totalHt }

    // Les lignes du devis portent-elles toutes un classement MO/FO ? Si oui, les
    // totaux FO/MO se déduisent des lignes ; sinon ils viennent de
    // totalHtFo/totalHtMo.
    val lignesToutesClassees: Boolean get() =
        lignes.isNotEmpty() && lignes.all { it.moFo == "MO" || it.moFo == "FO" }

    // An empty line list counts as unclassed, so this returns totalHtFo, which may be null.
    val totalFo: Double? get() = if (lignesToutesClassees) totalFoCalcule else totalHtFo
    // Uses the same condition as totalFo, so both totals always come from the same source.
    val totalMo: Double? get() = if (lignesToutesClassees) totalMoCalcule else totalHtMo

    // Montant total après déduction de la remise globale
    val totalRemise: Double get() = totalHt * (1 - (remiseGlobale ?: 0.0) / 100)
}
