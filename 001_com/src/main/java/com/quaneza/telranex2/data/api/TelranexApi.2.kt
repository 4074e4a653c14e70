/*
 * Wraps an HTTP client to search a remote service for interventions and to download their PDF
 * calculation notes. The search builds a JSON body, posts it as text and reduces whichever JSON
 * shape comes back to LigneIntervention rows. The note download issues a GET and keeps the bytes
 * only when they carry the PDF signature. Both methods suspend and share only the injected client.
 */
package com.quaneza.telranex2.data.api

import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class TelranexApi(private val client: HttpClient) {

    /**
     * Recherche d'interventions par numéro de DI, numéro de dossier, client et/ou date.
     * La réponse peut être un tableau d'objets, un objet contenant un tableau, ou un objet seul ;
     * les lignes sans numéro de DI positif sont ignorées.
     */
    suspend fun rechercheInterventions(
        numDi: String = "",
        numDossier: String = "",
        client: String = "",
        date: String = ""
    ): List<LigneIntervention> {
        // The three text filters are trimmed but the date is sent unchanged, and empty defaults
        // still go into the body as empty strings.
        val corps = buildJsonObject {
            put("num_di", numDi.trim())
            put("num_dossier", numDossier.trim())
            put("client", client.trim())
            put("date", date)
        }.toString()
        val texte = posterTexte("recherche_intervention", corps)
        if (texte.isBlank()) return emptyList()
        // A malformed reply makes parseToJsonElement throw, and that exception reaches the caller.
        val racine = Json.parseToJsonElement(texte.trim())
        // For an object, only the first array-valued member is used, so
        // {"total":2,"rows":[{…},{…}]} gives two rows. An object with no array counts as one row,
        // and a primitive or null gives none.
        val objets = when (racine) {
            is JsonArray -> racine.filterIsInstance<JsonObject>()
            is JsonObject -> (racine.values
                .firstOrNull { it is JsonArray } as? JsonArray)
                ?.filterIsInstance<JsonObject>()
                ?: listOf(racine)
            else -> emptyList()
        }
        return objets.mapNotNull { o ->
            val di = rechercheInterventionsChamp(o, "num_di_interne", "num_di")
                .toLongOrNull()?.takeIf { it > 0L } ?: return@mapNotNull null
            LigneIntervention(
                di,
                rechercheInterventionsChamp(o, "num_dossier"),
                rechercheInterventionsChamp(o, "client"),
                rechercheInterventionsChamp(o, "nom_salarie"),
                rechercheInterventionsChamp(o, "date_debut"),
                rechercheInterventionsChamp(o, "activite"),
            )
        }
    }

    /**
     * Récupère la note de calcul R0 (PDF brut) d'une intervention par son numéro di.
     * Renvoie null si le serveur répond 404 ou si le contenu reçu n'est pas un PDF ;
     * les autres erreurs de statut remontent en IllegalStateException.
     */
    suspend fun noteDeCalculR0(di: Long): ByteArray? {
        return try {
            val octets: ByteArray = client.get(url("recup_ndc_r0/$di")) {
                timeout { noteDeCalculR0Lambda(this) }
            }.readRawBytes()
            // Signature « %PDF » en tête de fichier
            octets.takeIf { it.size > 4 && it[0] == 0x25.toByte() && it[1] == 0x50.toByte() && it[2] == 0x44.toByte() && it[3] == 0x46.toByte() }
        } catch (e: ResponseException) {
            // Only ResponseException is caught, so timeouts and network errors propagate
            // unchanged.
            when (e.response.status) {
                HttpStatusCode.NotFound -> null
                else -> throw IllegalStateException("Erreur serveur (${e.response.status.value}) sur « recup_ndc_r0 »", e)
            }
        }
    }
}
