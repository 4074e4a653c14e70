/*
 * Sends a planning sheet to the server as a JSON PUT request and turns a reply that signals an
 * error into an exception. The body is built by corpsFichePlanning and the request runs inside
 * appel under the route name. The raw reply text is then parsed, and a reply that is not JSON or
 * carries no error marker ends the call normally.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.ModificationPlanning
import io.ktor.client.HttpClient
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

// This file shows part 11 of 29 of the TelranexApi class. This part sends a planning sheet
// to the server and checks the JSON reply for an error.
// Members used here and declared in other parts:
//   private fun url(route: String): String
//   private suspend fun appel(route: String, bloc: suspend () -> String): String
//   fun corpsFichePlanning(m: ModificationPlanning, utilisateur: String): String
class TelranexApi(
    private val client: HttpClient,
) {

    /**
     * Envoie une fiche de planning au serveur. On lève une exception si la réponse
     * signale une erreur (`statut` à « erreur » ou `false`).
     */
    suspend fun enregistrerFichePlanning(m: ModificationPlanning, utilisateur: String) {
        val brut = appel("enregistrer_fiche_planning") {
            val reponse = client.put(url("enregistrer_fiche_planning")) {
                contentType(ContentType.Application.Json)
                setBody(corpsFichePlanning(m, utilisateur))
            }
            reponse.bodyAsText()
        }
        val texte = brut.trim()
        // Text that is not valid JSON becomes null here, so it never raises an error.
        val r = runCatching { Json.parseToJsonElement(texte) }.getOrNull()
        // For an array reply, only its first element is checked; an empty array gives null.
        val premier = if (r is JsonArray) r.firstOrNull() else r
        val objet = premier as? JsonObject
        // Lowercasing makes the check case-insensitive, so "ERREUR" matches "erreur".
        val statut = (objet?.get("statut") as? JsonPrimitive)?.contentOrNull?.lowercase()
        // A bare false, or [false], also counts as an error; true or any other primitive does not.
        val erreur = statut == "erreur" || (premier as? JsonPrimitive)?.booleanOrNull == false
        if (erreur) {
            val message = (objet?.get("message") as? JsonPrimitive)?.contentOrNull
                ?: "Le serveur a refusé l'enregistrement de la fiche."
            // error throws an IllegalStateException carrying the server's message, or the default
            // text when none is given.
            error(message)
        }
    }
}
