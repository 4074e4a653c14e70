/*
 * Keeps a chronological list of quote saves under one key, capped to the newest MAX_SAUVEGARDES,
 * and round-trips it through JSON. Saves are appended with avec or merged from another journal
 * with fusion, and loading yields null on blank or unparseable text.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.math.floor

/**
 * Journal d'un devis (clé stable) : suite chronologique des sauvegardes.
 * Conserve au plus [MAX_SAUVEGARDES] sauvegardes, les plus récentes.
 */
@Serializable
data class JournalDevis(
    val cle: String,
    val sauvegardes: List<SauvegardeDevis> = emptyList(),
) {
    val derniere: SauvegardeDevis? get() = sauvegardes.lastOrNull()

    fun avec(s: SauvegardeDevis): JournalDevis =
        copy(sauvegardes = (sauvegardes + s).takeLast(MAX_SAUVEGARDES))

    /** Fusion idempotente : ajoute uniquement les sauvegardes inédites, ordonnées par date. */
    fun fusion(autre: JournalDevis): JournalDevis {
        // Saves count as duplicates when timestamp, user and motif all match; other fields are
        // ignored.
        val cles = sauvegardes.map { Triple(it.horodatage, it.utilisateur, it.motif) }.toSet()
        val ajout = autre.sauvegardes.filter { Triple(it.horodatage, it.utilisateur, it.motif) !in cles }
        if (ajout.isEmpty()) return this
        // Sorting before trimming makes the cap drop the oldest: 299 saves plus 3 new keeps the
        // latest 300.
        return copy(sauvegardes = (sauvegardes + ajout).sortedBy { it.horodatage }.takeLast(MAX_SAUVEGARDES))
    }

    fun versJson(): String = json.encodeToString(serializer(), this)

    companion object {
        const val MAX_SAUVEGARDES = 300

        private val json = Json {
            ignoreUnknownKeys = true
            // Properties left at their default values are omitted from the JSON.
            encodeDefaults = false
        }

        fun depuisJson(texte: String?): JournalDevis? =
            texte?.takeIf { it.isNotBlank() }?.let {
                // Malformed JSON gives null instead of throwing.
                runCatching { json.decodeFromString(serializer(), it) }.getOrNull()
            }
    }
}

/*
 * Builds readable change labels between two versions of a quote for its journal. Lines are matched
 * by id and counted as added, removed or modified, with moves recognized. Then the global
 * discount, three text lists and a fixed set of header fields are compared. Small helpers
 * pluralize counts and format numbers with a comma.
 */

/**
 * Clé de regroupement d'un devis dans le journal : son numéro, ou
 * « nouveau-<id dossier Telranex> » si ce numéro est vide.
 */
fun Devis.cleJournal(): String = numero.ifBlank { "nouveau-$idDossierTelranex" }

/**
 * Changements lisibles entre deux versions d'un même devis (avant → après) :
 * les lignes d'abord (ajoutées / supprimées / modifiées), chacune identifiée
 * par son id, puis les en-têtes.
 */
fun changementsDevis(avant: Devis, apres: Devis): List<String> {
    val res = mutableListOf<String>()

    // ── Lignes : comparaison par id ──────────────────────────────────────
    val ia = avant.lignes.associateBy { it.id }
    val ib = apres.lignes.associateBy { it.id }

    // supprimées d'abord, pour reconnaître un déplacement (ligne retirée puis
    // réinjectée) derrière une « ligne ajoutée »
    val supprimees = avant.lignes.filter { it.id !in ib }.map { it.copy(id = 0) }.toMutableList()
    val ajoutees = apres.lignes.filter { it.id !in ia }.count { !supprimees.remove(it.copy(id = 0)) }
    val nbSuppr = supprimees.size
    // Only ids present in both versions count, and data-class equality decides whether a line
    // changed.
    val modifiees = ib.count { (id, l) -> ia[id]?.let { it != l } == true }

    if (ajoutees > 0) res += "${ajoutees.pluriel("ligne ajoutée", "lignes ajoutées")}"
    if (nbSuppr > 0) res += "${nbSuppr.pluriel("ligne supprimée", "lignes supprimées")}"
    if (modifiees > 0) res += "${modifiees.pluriel("ligne modifiée", "lignes modifiées")}"
    // Reordering is reported only when nothing else changed, by comparing the id-less sequences. A
    // pure permutation, or a move cancelled above, ends up here.
    if (ajoutees == 0 && nbSuppr == 0 && modifiees == 0 &&
        avant.lignes.map { it.copy(id = 0) } != apres.lignes.map { it.copy(id = 0) }) {
        res += "Lignes réordonnées"
    }

    // ── En-têtes ──────────────────────────────────────────────────────────
    val ra = avant.remiseGlobale ?: 0.0
    val rb = apres.remiseGlobale ?: 0.0
    if (ra != rb) {
        res += "Remise ${ra.n()} % → ${rb.n()} %"
    }
    changementsDevisTextes(res, "Types de fuites", avant.typesFuites, apres.typesFuites)
    changementsDevisTextes(res, "Types de pièces", avant.typesPieces, apres.typesPieces)
    changementsDevisTextes(res, "Charges client", avant.chargesClient, apres.chargesClient)

    // Each label pairs with an extractor compared as text. "Options" concatenates four fields, so
    // a change in any of them gives one label.
    val autes = listOf(
        "Date" to { d: Devis -> d.date },
        "Dossier" to { d: Devis -> d.numeroDossier },
        "N° OT" to { d: Devis -> d.numeroOt },
        "Imputation" to { d: Devis -> d.imputation },
        "V/Réf" to { d: Devis -> d.vRef },
        "N° contrat" to { d: Devis -> d.numeroContrat },
        "Pression" to { d: Devis -> d.pression?.toString().orEmpty() },
        "Température" to { d: Devis -> d.temperature?.toString().orEmpty() },
        "Unité" to { d: Devis -> d.unite },
        "Appareil" to { d: Devis -> d.appareil },
        "Délais" to { d: Devis -> d.delais },
        "Site" to { d: Devis -> d.site },
        "Civilité" to { d: Devis -> d.civilite },
        "Demandeur" to { d: Devis -> d.demandeur },
        "Email" to { d: Devis -> d.email },
        "Remarque" to { d: Devis -> d.remarque },
        "Options" to { d: Devis -> "${d.enConcurrence}${d.plusValue}${d.montantPlusValue}${d.sousTraite}" },
        "Indice" to { d: Devis -> d.indice.toString() }
    )
    val champs = autes.filter { (_, f) -> f(avant) != f(apres) }.map { it.first }
    if (champs.isNotEmpty()) res += champs.joinToString(", ")

    return res
}

private fun Int.pluriel(un: String, plusieurs: String) = "$this ${if (this > 1) plusieurs else un}"

/**
 * For example, 5.0 gives "5" and 2.5 gives "2,5".
 */
private fun Double.n(): String = if (this == floor(this)) this.toLong().toString() else toString().replace('.', ',')

private fun changementsDevisTextes(
    res: MutableList<String>, libelle: String,
    a: List<TexteDevis>, b: List<TexteDevis>
) {
    // Lists are compared by text content and order only; other fields of TexteDevis are ignored.
    if (a.map { it.texte } != b.map { it.texte }) res += libelle
}
