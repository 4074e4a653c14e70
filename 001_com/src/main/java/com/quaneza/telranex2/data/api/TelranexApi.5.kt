/*
 * Resolves French communes and computes routes: a route comes from Google first, then its toll
 * amount is reconciled with HERE using the route's first and last trace points. Both lookups share
 * the one HTTP client passed to the constructor.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.Itineraire
import com.quaneza.telranex2.model.PositionSite
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class TelranexApi(private val client: HttpClient = HttpClient()) {
    private companion object {
        // Clé de l'API HERE ; vide = réconciliation des péages désactivée.
        const val HERE_KEY = "YOUR_HERE_API_KEY"
    }
    /**
     * Résout une commune française via geo.api.gouv.fr : préfère un nom normalisé EXACT,
     * sinon un nom qui commence par la recherche, départagé par la population
     * (Bourg → Bourg-en-Bresse, pas Bourgoin).
     */
    private suspend fun trouverCommune(cherche: String): PositionSite? {
        val cleCherche = normaliserLieu(cherche)
        // Asks for at most 15 candidates, ranked by population and limited to the fields read
        // below.
        val reponse = client.get("https://geo.api.gouv.fr/communes") {
            parameter("nom", cherche)
            parameter("fields", "nom,centre,codeDepartement,population")
            parameter("boost", "population")
            parameter("limit", 15)
        }
        val corps = reponse.bodyAsText()
        // A response that is not a JSON array yields null, while malformed JSON makes the parser
        // throw.
        val tableau = Json.parseToJsonElement(corps) as? JsonArray ?: return null
        val communes = tableau.filterIsInstance<JsonObject>().mapNotNull { c ->
            val coords = (c["centre"] as? JsonObject)
                ?.get("coordinates") as? JsonArray ?: return@mapNotNull null
            // GeoJSON coordinates are ordered longitude then latitude, and any entry missing
            // either is dropped.
            val lon = coords.getOrNull(0)?.jsonPrimitive
                ?.contentOrNull?.toDoubleOrNull() ?: return@mapNotNull null
            val lat = coords.getOrNull(1)?.jsonPrimitive
                ?.contentOrNull?.toDoubleOrNull() ?: return@mapNotNull null
            // métropole uniquement
            if (lat < 41.0 || lat > 51.5 || lon < -5.5 || lon > 10.0) return@mapNotNull null
            // A missing population counts as 0, so that commune only wins when no other candidate
            // has a population.
            val pop = c["population"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L
            val nom = c["nom"]?.jsonPrimitive?.contentOrNull ?: ""
            val dep = c["codeDepartement"]?.jsonPrimitive?.contentOrNull ?: ""
            Triple(PositionSite(nom, dep, lon, lat), pop, normaliserLieu(nom))
        }
        val exact = communes.filter { it.third == cleCherche }
        // Prefix matches are used only when no exact match exists, and they need a space after the
        // search key, so a name that just continues the same word is rejected.
        val choisies = exact.ifEmpty { communes.filter { it.third.startsWith("$cleCherche ") } }
        // Among the kept candidates, the most populous wins (40000 beats 2000); an empty list
        // returns null.
        return choisies.maxByOrNull { it.second }?.first
    }

    /**
     * Itinéraire calculé via Google, puis montant des péages réconcilié avec HERE.
     */
    suspend fun itineraire(depart: String, arrivee: String): Itineraire? {
        val google = itineraireGoogle(depart, arrivee)
        return avecPeagesHere(google) // montant réconcilié sur HERE si dispo
    }

    /**
     * Réconciliation des péages avec HERE, entre le premier et le dernier point du tracé,
     * si une clé HERE est configurée et que le tracé a au moins deux points. Sinon :
     * retourne l'itinéraire Google en notant « Google » comme source des péages s'il en a.
     */
    private suspend fun avecPeagesHere(it: Itineraire): Itineraire {
        // A blank key or a trace with fewer than two points skips HERE entirely.
        if (!HERE_KEY.isBlank() && it.trace.size >= 2) {
            val depart = it.trace.first()
            val arrivee = it.trace.last()
            // `coroutineScope` makes the call wait for any child coroutines the reconciliation
            // starts.
            return coroutineScope { reconcilierPeagesHere(it, depart, arrivee) }
        }
        // The source is marked "Google" only when the route carries a toll value, and null
        // otherwise.
        return it.copy(sourcePeages = if (it.peages != null) "Google" else null)
    }
}
