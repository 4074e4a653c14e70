/*
 * Loads the attachements of a dossier and their PDFs over HTTP through the injected client, with
 * no state kept between calls. attachements parses a JSON text reply that is either a bare array
 * or an object holding an "attachements" array, builds one Attachement per usable row, and sorts
 * them. attachementPdf downloads raw bytes and keeps them only when they carry the PDF signature.
 * HTTP error replies become exceptions that name the route.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.Attachement
import com.quaneza.telranex2.model.Attachements
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

class TelranexApi(
    private val client: HttpClient
) {

    /** Liste des attachements de colmatage d'un dossier, triés. */
    suspend fun attachements(di: Long): Attachements {
        fun JsonObject.p(c: String): JsonPrimitive? = this[c] as? JsonPrimitive
        // A key that is missing, not a primitive, JSON null or not readable as a boolean gives
        // false, so every flag defaults to false.
        fun JsonObject.b(c: String): Boolean = p(c)?.booleanOrNull == true

        val texte = lireTexte("affiche_attachement_colmatage/$di")
        // An empty or whitespace-only reply returns an empty result before parsing. Any other text
        // that is not valid JSON makes parseToJsonElement throw.
        if (texte.isBlank()) return Attachements()
        val racine = Json.parseToJsonElement(texte.trim())
        // The display flag is read only from an object root, so a bare-array reply always gets
        // false.
        val objet = racine as? JsonObject
        // La réponse est soit directement un tableau, soit un objet contenant « attachements »
        val tableau = when (racine) {
            is JsonArray -> racine
            is JsonObject -> racine["attachements"] as? JsonArray
            else -> null
        }
        // Array items that are not objects are dropped, and a reply with no array yields an empty
        // list.
        val lignes = tableau?.filterIsInstance<JsonObject>() ?: emptyList()
        // Sorting is by numeroReinjection, then by id: (0,7), (1,1) and (0,3) end up as (0,3),
        // (0,7), (1,1).
        val liste = lignes.mapNotNull { l ->
            val id = l.p("id_attachement")?.longOrNull ?: return@mapNotNull null
            Attachement(
                id,
                l.p("id_devis")?.longOrNull ?: 0L,
                l.p("total_ht")?.doubleOrNull ?: 0.0,
                l.p("reinjection_numero_dossier")?.intOrNull ?: 0,
                l.b("ca_injecte"),
                l.b("est_offert"),
                l.b("est_fictif"),
                l.b("envoi_compta"),
                l.b("est_ponticelli")
            )
        }.sortedWith(compareBy<Attachement> { it.numeroReinjection }.thenBy { it.id })
        val afficherEnvoiPonti = objet?.b("afficher_envoi_ponti") ?: false
        return Attachements(liste, afficherEnvoiPonti)
    }

    /** PDF d'un attachement, ou null si le contenu reçu n'est pas un PDF. */
    suspend fun attachementPdf(di: Long, idAttachement: Long, numeroReinjection: Int): ByteArray? {
        val route = "affiche_pdf_attachement_colmatage/$di/$idAttachement/$numeroReinjection"
        try {
            val octets = client.get(url(route)) {
                // The 60-second limit applies to this request only.
                timeout { requestTimeoutMillis = 60_000 }
            }.readRawBytes()
            // Signature « %PDF » en tête de fichier
            val estPdf = octets.size > 4 &&
                octets[0] == '%'.code.toByte() &&
                octets[1] == 'P'.code.toByte() &&
                octets[2] == 'D'.code.toByte() &&
                octets[3] == 'F'.code.toByte()
            // A body that is not a PDF, such as an HTML page, returns null instead of throwing.
            return octets.takeIf { estPdf }
        } catch (e: ResponseException) {
            // Only ResponseException is caught here, so timeouts and other failures propagate
            // unchanged.
            if (e.response.status == HttpStatusCode.NotFound) {
                throw WebserviceAbsent("affiche_pdf_attachement_colmatage")
            }
            // Any non-404 error status is rethrown with its numeric code, and the original
            // exception is kept as the cause.
            throw IllegalStateException(
                "Erreur serveur (${e.response.status.value}) sur « affiche_pdf_attachement_colmatage »",
                e
            )
        }
    }
}
