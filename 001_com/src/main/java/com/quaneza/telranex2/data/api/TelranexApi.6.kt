/*
 * Queries two public HTTP services through one shared Ktor HttpClient and turns their JSON replies
 * into plain numbers: a toll estimate for a route from HERE Routing, and national average fuel
 * prices from the French open-data API. Each call builds its query parameters, reads the body as
 * text, then walks the parsed JSON with safe casts down to the values it needs. The toll lookup
 * turns any failure into null, while the fuel-price lookup lets errors reach the caller.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.PrixCarburants
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * The client comes from the caller and serves every request; the class keeps no other state.
 */
class TelranexApi(private val client: HttpClient) {

    /**
     * Estimation des péages pour le trajet origine → destination via l'API HERE Routing v8
     * (section « tolls », montants en euros). Renvoie null si l'appel ou la lecture échoue,
     * ou si aucun itinéraire n'est renvoyé.
     */
    private suspend fun peagesHere(
        o: Pair<Double, Double>,
        a: Pair<Double, Double>,
        classe2: Boolean,
    ): Double? {
        // Only the first route is read. For each toll in each section the cheapest readable fare
        // is kept; these are summed and then rounded to cents, so 12.3456 becomes 1234.56, then
        // 1235, then 12.35. A toll with no readable fare adds 0.0.
        return try {
            client.get("https://router.hereapi.com/v8/routes") {
                parameter("transportMode", if (classe2) "truck" else "car")
                // HERE expects "latitude,longitude", so each pair is sent second element first,
                // which means the pairs hold longitude then latitude.
                parameter("origin", "${o.second},${o.first}")
                parameter("destination", "${a.second},${a.first}")
                parameter("return", "summary,tolls")
                parameter("currency", "EUR")
                // Only class 2 requests send a vehicle profile; car requests send none.
                if (classe2) {
                    // Gabarit du véhicule de classe 2 : poids total, hauteur, nombre d'essieux.
                    parameter("vehicle[grossWeight]", 3500)
                    parameter("vehicle[height]", 260)
                    parameter("vehicle[axleCount]", 2)
                }
                parameter("apiKey", "YOUR_HERE_API_KEY")
            }.bodyAsText()
                .let {
                    ((Json.parseToJsonElement(it) as? JsonObject)?.get("routes") as? JsonArray)
                        ?.firstOrNull() as? JsonObject
                }
                ?.let { r ->
                    (r["sections"] as? JsonArray).orEmpty()
                        .filterIsInstance<JsonObject>()
                        .sumOf { section ->
                            (section["tolls"] as? JsonArray).orEmpty()
                                .filterIsInstance<JsonObject>()
                                .sumOf { peage ->
                                    // `fares` liste les options tarifaires du péage : on garde le
                                    // montant le plus bas (prix converti, sinon prix brut).
                                    (peage["fares"] as? JsonArray).orEmpty()
                                        .filterIsInstance<JsonObject>()
                                        .mapNotNull { f ->
                                            peagesHereMontant(f["convertedPrice"]) ?: peagesHereMontant(f["price"])
                                        }.minOrNull() ?: 0.0
                                }
                        }
                        .let { kotlin.math.round(it * 100.0) / 100.0 }
                }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops. Otherwise the generic
            // branch below would turn a cancel into a null result.
            throw e
        } catch (e: Exception) {
            // Any network or parsing failure gives null, the same result as a reply with no route.
            null
        }
    }

    /**
     * Prix moyens nationaux du gazole et de l'essence (E10), lus dans le jeu de données
     * « prix des carburants en France – flux instantané » : une requête d'agrégation `avg()`,
     * limitée à une ligne.
     */
    suspend fun prixCarburants(): PrixCarburants? {
        // A reply without a readable first result throws IllegalStateException. Request errors
        // also reach the caller here, with no catch.
        val r = client.get(
            "https://data.economie.gouv.fr/api/explore/v2.1/catalog/datasets" +
                "/prix-des-carburants-en-france-flux-instantane-v2/records"
        ) {
            // The aliases gazole and essence become the keys of the single result row, and they
            // must match the names read when PrixCarburants is built below.
            parameter("select", "avg(gazole_prix) as gazole, avg(e10_prix) as essence")
            // An avg() without grouping already gives a single row, and the limit keeps the reply
            // to that row.
            parameter("limit", 1)
        }.bodyAsText()
            .let { (Json.parseToJsonElement(it) as? JsonObject)?.get("results") }
            .let { it as? JsonArray }
            ?.firstOrNull()
            .let { it as? JsonObject }
            ?: throw IllegalStateException("prix des carburants illisibles")
        return PrixCarburants(
            prixCarburantsPrix(r, "gazole"),
            prixCarburantsPrix(r, "essence"),
        )
    }

}
