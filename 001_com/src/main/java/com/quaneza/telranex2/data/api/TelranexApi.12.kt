/*
 * Fetches a quote's PDF and a job folder's time entries through the shared ktor client. The PDF
 * call returns the raw bytes only when they carry the PDF signature. It returns null for a 404,
 * and turns other response errors into IllegalStateException, using the server's fault string when
 * one can be read. The time-entry call reads the response as plain text and accepts either an
 * object or an array wrapping one. It builds the entries and totals with the pointagesFab* field
 * readers and orders the entries newest first.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.PointageFab
import com.quaneza.telranex2.model.PointagesFab
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// This excerpt shows part 12 of 29 of the TelranexApi class: the PDF quote printing call,
// the fault-message extraction on errors, and the parsing of a job-sheet's time entries.
// Members used here but declared in other parts of the class:
//   private fun url(route: String): String
//   private suspend fun lireTexte(route: String): String
//   private fun pointagesFabString(json: JsonObject, key: String): String
//   private fun pointagesFabInt(json: JsonObject, key: String): Int
//   private fun pointagesFabBoolean(json: JsonObject, key: String): Boolean
//   private fun pdfImpressionDevisLambda(timeout: HttpTimeoutConfig)
class TelranexApi(
    client: HttpClient,
) {
    private val client = client

    /**
     * Appelle `impression_devis_colmatage_telranex/{numDevis}` et renvoie le PDF brut du devis.
     *
     * Renvoie `null` si le devis est inconnu (404) ou si la réponse ne commence pas par `%PDF`.
     * Les autres échecs remontent en [IllegalStateException], avec le `faultstring` de la réponse
     * quand il y en a un.
     */
    suspend fun pdfImpressionDevis(numDevis: Long): ByteArray? {
        val route = "impression_devis_colmatage_telranex/$numDevis"
        // Only ResponseException is handled here; any other failure, such as a request timeout or
        // network error, reaches the caller unchanged.
        return try {
            // pdfImpressionDevisLambda configures this request's own timeout. takeIf requires more
            // than four bytes, so a body of exactly the four signature bytes also gives null, as
            // does any non-PDF body such as an HTML page.
            client.get(url(route)) {
                // Délai propre à cette requête.
                timeout { pdfImpressionDevisLambda(this) }
            }.readRawBytes().takeIf { o -> o.size > 4 && o[0] == 0x25.toByte() && o[1] == 0x50.toByte() && o[2] == 0x44.toByte() && o[3] == 0x46.toByte() }
        } catch (e: ResponseException) {
            // An unknown quote and a non-PDF body both end as null, so callers cannot tell them
            // apart.
            if (e.response.status == HttpStatusCode.NotFound) return null
            // Message d'erreur du corps JSON (fault.faultstring) plutôt que le corps brut.
            val raison = runCatching { Json.parseToJsonElement(e.response.bodyAsText()).jsonObject["fault"]?.jsonObject?.get("faultstring")?.jsonPrimitive?.contentOrNull }.getOrNull()
            // Because the lookup above runs in runCatching, a non-JSON body or a missing fault or
            // faultstring falls back to the generic text with the numeric status, e.g. "Erreur
            // serveur (500)". The original exception is kept as the cause.
            throw IllegalStateException(raison ?: "Erreur serveur (${e.response.status.value}) sur « impression_devis_colmatage_telranex »", e)
        }
    }

    // ---- Pointages d'un dossier FAB -----------------------------------------

    /**
     * Appelle `pointage_fab_dossier/{di}` puis décode le **texte brut** de la réponse.
     * Parsing défensif : texte non-JSON → valeurs par défaut.
     */
    suspend fun pointagesFab(di: Long): PointagesFab {
        val docString = lireTexte("pointage_fab_dossier/$di")
        // Whitespace is trimmed before parsing, and any parse error becomes null instead of an
        // exception.
        val piece = runCatching { Json.parseToJsonElement(docString.trim()) }.getOrNull()
        // La réponse peut être un tableau : on en prend le premier élément.
        val base = (piece as? JsonArray)?.firstOrNull() ?: piece
        // After unwrapping, anything that is not an object (null, an empty array, a primitive)
        // yields a default PointagesFab.
        val base2 = base as? JsonObject ?: return PointagesFab()

        // A missing or non-object totaux becomes an empty object, so the total readers below still
        // run against it.
        val nT = base2["totaux"] as? JsonObject ?: JsonObject(emptyMap())
        // A non-array pointages gives no entries, and filterIsInstance silently drops array
        // elements that are not objects.
        val jsonElements = (base2["pointages"] as? JsonArray) ?: emptyList()
        // An id that does not parse becomes 0L. The date keeps only the first ten characters, and
        // the sort compares these as strings, with ties ordered by ascending id, e.g. ids 7 and 3
        // on the same date come out 3, then 7.
        val lignes = jsonElements.filterIsInstance<JsonObject>().map { ligne ->
            PointageFab(
                id = pointagesFabString(ligne, "id_pointage").toLongOrNull() ?: 0L,
                activite = pointagesFabString(ligne, "activite"),
                salarie = pointagesFabString(ligne, "salarie"),
                date = pointagesFabString(ligne, "date_debut").take(10),
                complement = pointagesFabString(ligne, "complement"),
                weekend = pointagesFabBoolean(ligne, "weekend"),
                verrouille = pointagesFabBoolean(ligne, "verrouille"),
                responsableAtelier = pointagesFabString(ligne, "responsable_atelier"),
                dureeHnMinutes = pointagesFabInt(ligne, "duree_hn_minutes"),
                dureeHsMinutes = pointagesFabInt(ligne, "duree_hs_minutes"),
                dureeTotaleMinutes = pointagesFabInt(ligne, "duree_totale_minutes"),
            )
        }.sortedWith(
            // Plus récent d'abord ; à date égale, par id croissant.
            compareByDescending(PointageFab::date).thenBy(PointageFab::id))
        // Totals are read from totaux, not summed from the entries, so they can differ from the
        // entries' own durations.
        return PointagesFab(
            titre = pointagesFabString(base2, "titre"),
            numDossier = pointagesFabString(base2, "num_dossier"),
            totalHnMinutes = pointagesFabInt(nT, "duree_hn_minutes"),
            totalHsMinutes = pointagesFabInt(nT, "duree_hs_minutes"),
            totalMinutes = pointagesFabInt(nT, "duree_totale_minutes"),
            pointages = lignes,
        )
    }

}
