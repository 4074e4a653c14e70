/*
 * Announces this instance to a presence service and returns the connected peers, or reports a
 * departure, by POSTing JSON to routes under a base URL. Both public calls serialize a body, pass
 * it through poster, which adds the key header, and get back the reply text; network and HTTP
 * errors reach the caller.
 */
package com.quaneza.telranex2.data.api

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Client de présence, avec SON PROPRE HttpClient.
 *
 * Les exceptions réseau ne sont pas interceptées ici : elles remontent à l'appelant.
 */
class PresenceApi(
    private val baseUrl: String,
    private val cle: String,
) {
    /**
     * ignoreUnknownKeys lets replies carry extra fields, and encodeDefaults writes default-valued
     * properties too.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val client = HttpClient {
        // Non-2xx statuses throw instead of returning a body, so an error reply is never decoded.
        expectSuccess = true
        install(HttpTimeout) {
            requestTimeoutMillis = 10_000
        }
    }

    /** S'annonce et récupère la liste des connectés. */
    suspend fun signaler(moi: Connecte): List<Connecte> {
        val reponse = poster("signal", json.encodeToString(moi))
        // A reply with no connectes field decodes to an empty list.
        return json.decodeFromString<Reponse>(reponse).connectes
    }

    /** Départ propre. Échec réseau = non géré ici. */
    suspend fun partir(instance: String) {
        poster("depart", json.encodeToString(Depart(instance)))
    }

    private suspend fun poster(route: String, corps: String): String {
        // Trimming avoids a double slash, so a baseUrl of "x/" with route "signal" gives
        // "x/signal".
        val url = baseUrl.trimEnd('/') + "/" + route
        val response: HttpResponse = client.post(url) {
            header("X-Cle", cle)
            contentType(ContentType.Application.Json)
            setBody(corps)
        }
        return response.bodyAsText()
    }

    @Serializable
    private data class Reponse(val connectes: List<Connecte> = emptyList())

    @Serializable
    private data class Depart(val instance: String)
}
