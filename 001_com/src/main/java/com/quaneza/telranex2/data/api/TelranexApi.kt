/*
 * Wraps a server's HTTP routes so that JSON can be read and posted and HTTP errors become domain
 * exceptions. A read goes through lire, then lireTexte, then appel, which runs the Ktor request
 * and maps any ResponseException; decoder then parses the text with the shared json configuration.
 * A write goes through poster, then posterTexte, then appel. All of this relies on the client
 * throwing on non-2xx statuses.
 */
package com.quaneza.telranex2.data.api

import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer

class TelranexApi(
    /** URL de base du serveur. */
    private val baseUrl: String,
) {
    /**
     * Extra server fields are ignored when decoding, and null properties are left out of encoded
     * bodies.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    private val client = HttpClient {
        install(Logging) { level = LogLevel.INFO }
        // Non-2xx statuses throw ResponseException, which appel relies on; without this, error
        // bodies would be decoded as data.
        expectSuccess = true
    }

    /** Chemin complet d’une route (base sans `/` final + route). */
    private fun url(chemin: String): String =
        "${baseUrl.trimEnd('/')}/$chemin"

    /**
     * Exécute un appel réseau en convertissant les [ResponseException] de Ktor en exceptions
     * métier : 404 → [WebserviceAbsent] ; autre erreur HTTP → [IllegalStateException] portant le
     * `faultstring` du serveur (ou un message générique). Les autres exceptions remontent telles quelles.
     */
    private suspend fun appel(route: String, bloc: suspend () -> String): String {
        return try {
            bloc()
        } catch (e: ResponseException) {
            if (e.response.status == HttpStatusCode.NotFound) {
                // Only the first path segment is reported, so route "clients/42" gives "clients".
                throw WebserviceAbsent(route.substringBefore('/'))
            }
            // The error body is parsed inside runCatching, so a body that is not JSON or lacks
            // fault.faultstring gives null and the generic status message instead of a second
            // exception.
            val fault = runCatching {
                Json.parseToJsonElement(e.response.bodyAsText()).jsonObject["fault"]
                    ?.jsonObject?.get("faultstring")?.jsonPrimitive?.contentOrNull
            }.getOrNull()
            throw IllegalStateException(
                fault ?: "Erreur serveur (${e.response.status.value}) sur « $route »",
                e,
            )
        }
    }

    /** Lit le corps d’une route en texte (les exceptions HTTP sortent via [appel]). */
    private suspend fun lireTexte(route: String): String =
        appel(route) { client.get(url(route)).bodyAsText() }

    /** Poste un corps JSON ; renvoie la réponse en texte. */
    private suspend fun posterTexte(route: String, corps: String): String =
        appel(route) {
            client.post(url(route)) {
                contentType(ContentType.Application.Json)
                setBody(corps)
            }.bodyAsText()
        }

    /**
     * Being reified lets serializer() resolve T at each call site.
     */
    private suspend inline fun <reified T> lire(route: String, defaut: T): T =
        decoder(lireTexte(route), serializer(), defaut)

    private suspend inline fun <reified T> poster(route: String, valeur: T) {
        // The response text is discarded, so a successful post returns nothing.
        posterTexte(route, json.encodeToString(serializer(), valeur))
    }

    /** Décode le texte reçu selon le modèle voulu ; retombe sur [defaut] si le texte est vide. */
    private fun <T> decoder(texte: String, s: KSerializer<T>, defaut: T): T {
        if (texte.isBlank()) return defaut
        val element = json.parseToJsonElement(texte.trim())
        // Un tableau reçu là où un seul objet est attendu : on prend son premier élément
        // (tableau vide → `defaut`).
        val cible = when {
            // Only class-kind serializers unwrap arrays, while list serializers decode the whole
            // array. For a class, "[{…},{…}]" keeps the first object and "[]" returns defaut.
            element is JsonArray && s.descriptor.kind == StructureKind.CLASS -> element.firstOrNull()
                ?: return defaut
            else -> element
        }
        // A missing required field or a type mismatch throws a serialization exception here, and
        // defaut is not used.
        return json.decodeFromJsonElement(s, cible)
    }
}
