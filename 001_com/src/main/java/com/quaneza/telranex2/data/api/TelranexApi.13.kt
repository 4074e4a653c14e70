/*
 * Fetches one dossier's material-cost response as text and maps it into a DetailsDebitMatiere.
 * Parsing is lenient: unparseable text, or a root that is not an object, gives a default result.
 * Missing nested objects become empty ones, so the field reads further down run unchanged.
 * Calculation lines are sorted by numeric id before they are mapped.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.DetailsDebitMatiere
import com.quaneza.telranex2.model.LigneCoutFab
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlin.collections.emptyList
import kotlin.collections.emptyMap

class TelranexApi {

    /**
     * Détail du calcul coût matière d'un dossier (ouvre_details_debit_mat_dossier).
     * Une réponse illisible ou vide donne un détail par défaut.
     */
    suspend fun detailsDebitMatiere(di: Long): DetailsDebitMatiere {
        val texte = lireTexte("ouvre_details_debit_mat_dossier/$di")
        // runCatching turns a parse failure into null, which reaches the default return below.
        val racine = runCatching { Json.parseToJsonElement(texte.trim()) }.getOrNull()
        // La réponse peut être un tableau : seul le premier élément compte.
        val element = if (racine is JsonArray) racine.firstOrNull() else racine
        val o = element as? JsonObject ?: return DetailsDebitMatiere()
        val heures = o["heures"] as? JsonObject ?: JsonObject(emptyMap())
        val client = o["client"] as? JsonObject ?: JsonObject(emptyMap())
        // Entries that are not objects are dropped. Ids that do not parse sort as 0, so ids "3",
        // "x", "1" come out as x, 1, 3.
        val lignes = (o["lignes_calcul"] as? JsonArray ?: emptyList())
            .filterIsInstance<JsonObject>()
            .sortedBy { it.s("id_ligne").toLongOrNull() ?: 0L }
            .map { l ->
                val qte = l.d("qte")
                val taux = l.d("taux")
                val total = l.d("total_ht")
                // A missing qte or taux counts as 0, which makes brut 0 and the coefficient 1. For
                // example, qte 2, taux 5 and total 15 give 1.5.
                val brut = (qte ?: 0.0) * (taux ?: 0.0)
                LigneCoutFab(
                    l.s("id_ligne").toLongOrNull() ?: 0L,
                    l.s("designation"),
                    qte,
                    taux,
                    // Coefficient total / brut, 1 si le brut est nul ou le total absent.
                    if (total != null && brut != 0.0) total / brut else 1.0,
                )
            }
        return DetailsDebitMatiere(
            prixMoyenAcier = o.d("prix_moyen_acier"),
            lignes = lignes,
            heuresNormales = delta(heures.s("hn_duree"), heures.b("hn_positif")),
            heuresSupplementaires = delta(heures.s("hs_duree"), heures.b("hs_positif")),
            observations = rtfVersTexte(o.s("observations_calcul_divers")),
            idCompte = client.s("id_compte").toLongOrNull() ?: 0L,
            idSite = client.s("id_site").toLongOrNull() ?: 0L,
        )
    }
}
