/*
 * Posts trimmed search criteria for sealing files as a JSON body and turns the JSON array reply
 * into DossierResume summaries. A blank reply, or one that is not an array, gives an empty list.
 * Entries without a positive whole-number numDi are dropped, and missing text fields become empty
 * strings.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.DossierResume
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class TelranexApi {

    /**
     * Liste les dossiers de colmatage filtrés sur les critères fournis. Aucun filtre d'état
     * n'est appliqué : les champs d'état sont seulement recopiés dans chaque résumé.
     */
    suspend fun listeDossiersColmatage(
        numDossier: String = "",
        numAppareil: String = "",
        demandeur: String = "",
        compte: String = "",
        unite: String = "",
        site: String = "",
        numOt: String = "",
    ): List<DossierResume> {
        // Every criterion is always sent, even when unset (as an empty string); for example " 123
        // " is sent as "123".
        val corps = buildJsonObject {
            put("sNum_dossier", numDossier.trim())
            put("sNum_appareil", numAppareil.trim())
            put("sDemandeur", demandeur.trim())
            put("sCompte", compte.trim())
            put("sUnite", unite.trim())
            put("sIte", site.trim())
            put("sNum_ot", numOt.trim())
        }.toString()

        val texte = posterTexte("liste_dossier_colmatage", corps)
        // A blank reply returns early instead of reaching the JSON parser.
        if (texte.isBlank()) return emptyList()

        // Text that is not valid JSON makes parseToJsonElement throw, and the exception reaches
        // the caller.
        val element = Json.parseToJsonElement(texte.trim())
        // An object or primitive reply also gives an empty list; array items that are not objects
        // are skipped just below.
        val tableau = element as? JsonArray ?: return emptyList()

        return tableau.filterIsInstance<JsonObject>().mapNotNull { o ->
            fun s(c: String): String = (o[c] as? JsonPrimitive)?.contentOrNull.orEmpty()

            // longOrNull reads the primitive's content, so both 42 and "42" pass, while 4.2, null
            // or a missing key drop the entry.
            val numDi = (o["numDi"] as? JsonPrimitive)?.longOrNull ?: return@mapNotNull null
            // Zero or negative identifiers drop the entry too.
            if (numDi <= 0) return@mapNotNull null
            // Champs d'état (etat*) et numRx ayant une valeur entière
            val etats = o
                .filterKeys { it.startsWith("etat") || it == "numRx" }
                .mapNotNull { (k, v) -> (v as? JsonPrimitive)?.intOrNull?.let { k to it } }
                .toMap()
            // typeAppareil is filled from the numAppareil key, and the date text goes through
            // jjmmaaaaVersIso.
            DossierResume(
                numDi = numDi,
                numDi.toInt(),
                numDossier = s("numDossier"),
                compte = s("compte"),
                site = s("site"),
                dateDossier = jjmmaaaaVersIso(s("dateDossier")),
                typeAppareil = s("numAppareil"),
                unite = s("unite"),
                demandeur = s("demandeur"),
                etats = etats,
            )
        }
    }

}
