/*
 * Builds a JSON materials report for one file, sends it with an HTTP PUT through the injected Ktor
 * client, and reads the server's JSON reply. Line items get 1-based order numbers, and their
 * totals are rounded to two decimals. Absent numeric values are written as explicit JSON nulls.
 * The reply is reduced to a status and a message: an "erreur" status throws, and any other reply
 * returns the message.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.DetailsDebitMatiere
import com.quaneza.telranex2.model.LigneCoutFab
import io.ktor.client.HttpClient
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * The only state is the injected client, so separate calls share nothing beyond it.
 */
class TelranexApi(private val client: HttpClient) {

    // ── Materials report (Débit matière) ─────────────────────────────────────

    /** Enregistre le rapport matière d'un dossier. */
    suspend fun enregistrerDebitMatiere(di: Long, d: DetailsDebitMatiere): String {
        // Écrit la valeur numérique, ou null si elle est absente.
        fun JsonObjectBuilder.nombre(cle: String, v: Double?): JsonElement? =
            if (v == null) put(cle, JsonNull) else put(cle, v)

        // The payload is serialized to a string up front, so setBody sends finished JSON text.
        val body = buildJsonObject {
            put("id_dossier", di)
            put("observations_calcul_divers", d.observations)
            put("lignes_calcul", buildJsonArray {
                d.lignes.forEachIndexed { index, l: LigneCoutFab ->
                    add(buildJsonObject {
                        val id = l.id
                        // Negative ids are sent as 0. For example, id -3 becomes 0 and id 12 stays
                        // 12.
                        put("id_ligne", if (id < 0) 0L else id)
                        // The order comes from the position in d.lignes, not from the id, so the
                        // third line always gets 3.
                        put("ordre", index + 1)
                        put("designation", l.designation)
                        nombre("qte", l.quantite)
                        nombre("taux", l.taux)
                        // Rounding works by scaling by 100. For example, 3.14159 becomes 314.159,
                        // which rounds to 314 and gives 3.14.
                        put("total_ht", arrondi2(l.totalHt))
                    })
                }
            })
            put("total_fab", arrondi2(d.totalFab))
            put("petroseal", buildJsonObject {
                put("etude_hn", d.etudeHn)
                put("etude_hs", d.etudeHs)
                nombre("volume_pates", d.volumePates)
                // An explicit branch keeps the key present with a JSON null instead of dropping
                // it.
                if (d.robinets12 == null) put("robinets_1_2", JsonNull) else put("robinets_1_2", d.robinets12)
                if (d.robinets14 == null) put("robinets_1_4", JsonNull) else put("robinets_1_4", d.robinets14)
                nombre("prix_fab_hn", d.prixFabHn)
                nombre("prix_fab_hs", d.prixFabHs)
                nombre("prix_spe", d.prixSpe)
                nombre("prix_fab_urg", d.prixFabUrg)
                put("delais_fab_hn", d.delaisFabHn)
                put("delais_fab_hs", d.delaisFabHs)
                put("commentaires", d.commentaires)
            })
        }.toString()
        val texte = appel("enregistre_debit_mat_dossier") {
            client.put(url("enregistre_debit_mat_dossier")) {
                contentType(ContentType.Application.Json)
                setBody(body)
            }.bodyAsText()
        }

        // La réponse peut être un objet ou un tableau dont seul le premier objet compte.
        val r = runCatching { Json.parseToJsonElement(texte.trim()) }.getOrNull()
            .let { if (it is JsonArray) it.firstOrNull() else it } as? JsonObject
            ?: return ""
        // The status is trimmed and lowercased, so " Erreur " still matches. A missing status
        // becomes "" and counts as success.
        val statut = (r["statut"] as? JsonPrimitive)?.contentOrNull?.trim()?.lowercase() ?: ""
        val message = (r["message"] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""
        if (statut == "erreur") {
            // If the server gives no message, a fixed French fallback text is used.
            throw IllegalStateException(message.ifEmpty { "Le serveur a refusé l'enregistrement." })
        }
        // An unparseable or non-object reply already returned "" above, so callers cannot tell it
        // apart from a success with an empty message.
        return message
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun arrondi2(v: Double): Double = kotlin.math.round(v * 100.0) / 100.0

}
