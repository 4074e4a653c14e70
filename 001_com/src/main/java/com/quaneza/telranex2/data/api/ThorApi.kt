/*
 * Wraps the THOR HTTP API in read-only calls: a login that yields a session token, then
 * authenticated queries for tools, their checks, loans, attached files and counters. Every request
 * goes through the shared Ktor client and the shared lenient Json decoder, and its URL comes from
 * url(). Callers must call connecter first and pass the returned token to every other method. Any
 * non-2xx answer is sent to erreur, which always throws, so the decoding code after it runs only
 * on success.
 */
package com.quaneza.telranex2.data.api

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Dialogue avec THOR, en lecture seule : cette classe n'expose aucune méthode qui
 * pourrait modifier les données.
 */
class ThorApi(private val baseUrl: String) {

    /**
     * Decoding settings: unknown server fields are ignored, loosely formatted JSON is accepted,
     * and an absent key for a nullable property decodes as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
    }

    private val client = HttpClient {
        // Ktor does not throw on error statuses here, so every method checks the status itself and
        // calls erreur.
        expectSuccess = false
        install(HttpTimeout) { requestTimeoutMillis = 30_000 }
    }

    private fun url(route: String) = baseUrl.trimEnd('/') + route

    /** Erreur renvoyée par THOR, lisible quand elle existe. */
    private suspend fun erreur(r: HttpResponse): Nothing {
        // A 401 becomes ThorSessionExpiree so callers can tell an expired token apart from other
        // failures; any other status throws IllegalStateException.
        if (r.status == HttpStatusCode.Unauthorized) throw ThorSessionExpiree()
        // If the body is not JSON or has no "message", runCatching yields null and the message
        // falls back to the status code, for example "erreur 503".
        val message = runCatching {
            json.parseToJsonElement(r.bodyAsText()).jsonObject["message"]?.jsonPrimitive?.contentOrNull
        }.getOrNull()
        error(message ?: "Thor ne répond pas (erreur ${r.status.value})")
    }

    /** Se connecter et recevoir le jeton de session. */
    suspend fun connecter(login: String, motDePasse: String): SessionThor {
        val r = client.post(url("/api/auth/login")) {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("login", login.trim())
                put("motDePasse", motDePasse)
                put("memoriser", true)
            }.toString())
        }
        // On login, a 401 means bad credentials, not an expired session, so it is handled here
        // before erreur would turn it into ThorSessionExpiree.
        if (r.status == HttpStatusCode.Unauthorized) {
            val message = runCatching {
                json.parseToJsonElement(r.bodyAsText()).jsonObject["message"]?.jsonPrimitive?.contentOrNull
            }.getOrNull()
            error(message ?: "Identifiant ou mot de passe incorrect")
        }
        if (!r.status.isSuccess()) erreur(r)

        val corps = json.parseToJsonElement(r.bodyAsText()).jsonObject
        // A success response without a "token" field throws instead of producing a session with no
        // token.
        val jeton = corps["token"]?.jsonPrimitive?.contentOrNull
            ?: error("Réponse de Thor inattendue")
        // A missing or blank user name falls back to the trimmed login, so " x1 " gives the name
        // "x1".
        val nom = corps["utilisateur"]?.jsonObject?.get("nom")?.jsonPrimitive?.contentOrNull.orEmpty()
        return SessionThor(jeton, nom.ifBlank { login.trim() })
    }

    /** Corps de recherche commun aux listages : les outils du statut demandé. */
    private fun filtre(statut: StatutThor) = buildJsonObject {
        // Produces {"domaine":"OUTIL","statut":"ACTIF"} for ACTIF; the enum constant's name is
        // sent as-is.
        put("domaine", "OUTIL")
        put("statut", statut.name)
    }.toString()

    /** Tous les outils ayant le statut demandé. */
    suspend fun outils(jeton: String, statut: StatutThor): List<OutilThor> {
        val r = client.post(url("/api/equipements/recherche")) {
            bearerAuth(jeton)
            contentType(ContentType.Application.Json)
            setBody(filtre(statut))
        }
        if (!r.status.isSuccess()) erreur(r)
        return json.decodeFromString(ListSerializer(OutilThor.serializer()), r.bodyAsText())
    }

    /** Effectue une lecture authentifiée ; toute réponse en échec passe par [erreur]. */
    private suspend fun lire(jeton: String, route: String): HttpResponse {
        // Because erreur never returns, the response is returned only on a 2xx status.
        val r = client.get(url(route)) { bearerAuth(jeton) }
        if (!r.status.isSuccess()) erreur(r)
        return r
    }

    /** Tout savoir d'un outil. */
    suspend fun fiche(jeton: String, id: Long): FicheOutilThor =
        json.decodeFromString(FicheOutilThor.serializer(), lire(jeton, "/api/equipements/$id").bodyAsText())

    /** Les contrôles périodiques de l'outil. */
    suspend fun controles(jeton: String, id: Long): List<ControleThor> =
        json.decodeFromString(
            ListSerializer(ControleThor.serializer()),
            lire(jeton, "/api/equipements/$id/controles").bodyAsText()
        )

    /** Les prêts de l'outil. */
    suspend fun prets(jeton: String, id: Long): List<PretThor> =
        json.decodeFromString(
            ListSerializer(PretThor.serializer()),
            lire(jeton, "/api/equipements/$id/prets").bodyAsText()
        )

    /** Les fichiers joints à un contrôle. */
    suspend fun fichiersControle(jeton: String, controleId: Long): List<FichierThor> =
        json.decodeFromString(
            ListSerializer(FichierThor.serializer()),
            lire(jeton, "/api/controles/$controleId/fichiers").bodyAsText()
        )

    /** Le contenu binaire d'un fichier, octets pris tels quels. */
    suspend fun contenuFichier(jeton: String, fichierId: Long): ByteArray =
        lire(jeton, "/api/fichiers/$fichierId").readRawBytes()

    /** Les compteurs des outils actifs. */
    suspend fun compteurs(jeton: String): CompteursThor {
        // Uses the same search body as outils, always fixed to ACTIF.
        val r = client.post(url("/api/equipements/compteurs")) {
            bearerAuth(jeton)
            contentType(ContentType.Application.Json)
            setBody(filtre(StatutThor.ACTIF))
        }
        if (!r.status.isSuccess()) erreur(r)
        return json.decodeFromString(CompteursThor.serializer(), r.bodyAsText())
    }

    /**
     * lienFiche builds a browser link from the public address and a fragment, so id 42 ends in
     * "/#equipement/42".
     */
    companion object {
        /** Adresse publique de Thor. */
        const val URL_PUBLIQUE = "https://thor.example"

        /** La page Thor d'un outil, à ouvrir dans le navigateur. */
        fun lienFiche(id: Long) = "$URL_PUBLIQUE/#equipement/$id"
    }
}
