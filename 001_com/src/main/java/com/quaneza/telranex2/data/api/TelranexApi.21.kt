/*
 * Fetches intervention data over HTTP with a Ktor client and turns the JSON replies into decoded
 * bytes or photo tables. photoHd reads one photo's base64 field and decodes it. prisesDeCotes
 * parses a list of photo rows, sorts them by ID and places each miniature into one of three tables
 * copied from an empty PrisesDeCotes. Blank or unexpected JSON yields null or empty tables rather
 * than an error.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.Fichier
import com.quaneza.telranex2.model.PrisesDeCotes
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class TelranexApi {

    private val client = HttpClient {
        // Installing HttpTimeout is needed for the per-request timeout block in photoHd to take
        // effect.
        install(HttpTimeout)
    }

    suspend fun supprimerBilan(di: Long, numeroReinjection: Int) {
        lireTexte("suppression_bilan_intervention/$di/$numeroReinjection")
    }

    /** Fichier d'une photo de dossier, en haute définition. */
    suspend fun photoHd(di: Long, idPhoto: Long): ByteArray? {
        val route = "affiche_photo_hd/$di/$idPhoto"
        val texte = appel(route) {
            // HD bodies get a two-minute request timeout.
            client.get(url(route)) { timeout { requestTimeoutMillis = 120_000 } }.bodyAsText()
        }
        if (texte.isBlank()) return null
        val racine = Json.parseToJsonElement(texte.trim())
        // The reply may be a single object or an array whose first element is the object; any
        // other shape gives null.
        val obj: JsonObject? = when (racine) {
            is JsonArray -> racine.firstOrNull() as? JsonObject
            is JsonObject -> racine
            else -> null
        }
        // Whitespace such as line breaks is stripped from the base64 before decoding, and a
        // missing or null field becomes empty, so the method returns null.
        val base64 = (obj?.get("photo") as? JsonPrimitive)?.contentOrNull
            ?.filterNot { it.isWhitespace() }.orEmpty()
        if (base64.isEmpty()) return null
        return Base64.decode(base64)
    }

    /**
     * Photos du dossier (`photos_dossier/{di}`) rangées dans leur tableau : croquis chantier
     * (famille `chantier…`), photos post-intervention (`post…`) ou de réception (autres familles).
     * La position dans la liste est portée par l'ID, décalé du début de la plage de la famille ;
     * si cette case est prise ou hors du tableau, la photo va dans la première case libre.
     */
    suspend fun prisesDeCotes(di: Long): PrisesDeCotes {
        val texte = lireTexte("photos_dossier/$di")
        if (texte.isBlank()) return PrisesDeCotes()
        val ligne = Json.parseToJsonElement(texte.trim()) as? JsonArray ?: return PrisesDeCotes()
        val lignes = ligne.filterIsInstance<JsonObject>()

        // The tables start as copies of the default ones, so they keep its sizes and its null
        // slots.
        val vide = PrisesDeCotes()
        val chantier = vide.croquis.toMutableList()
        val post = vide.photosPostIntervention.toMutableList()
        val reception = vide.photosReception.toMutableList()

        // Trié par ID.
        for ((id, famille, miniature) in
            lignes.mapNotNull { row ->
                fun champDe(c: String): String = (row[c] as? JsonPrimitive)?.contentOrNull.orEmpty()
                // Rows with a non-numeric ID or an empty miniature are dropped.
                val idPhoto = champDe("id_photo").toLongOrNull() ?: return@mapNotNull null
                val image = champDe("miniature_photo").filterNot { it.isWhitespace() }
                if (image.isEmpty()) null
                else Triple(idPhoto, champDe("famille_photo").lowercase(), image)
            }.sortedBy { it.first }) {
            // The family is matched by prefix after lowercasing, and base is the ID that maps to
            // slot 0.
            val (cibles, base) = when {
                famille.startsWith("chantier") -> chantier to 1
                famille.startsWith("post") -> post to 10
                else -> reception to 14
            }
            // For example, a post photo with ID 12 gets position 2.
            val position = (id - base).toInt()
            val case =
                if (position in cibles.indices && cibles[position] == null) position
                else cibles.indexOfFirst { it == null }.takeIf { it >= 0 } ?: continue
            // Only the miniature is stored, with an empty second field.
            cibles[case] = Fichier(id, "", base64 = miniature)
        }

        return PrisesDeCotes(chantier, post, reception)
    }
}
