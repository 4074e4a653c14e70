/*
 * Builds Google Directions and Static Maps requests on one shared Ktor client and turns the
 * answers into an Itineraire or raw image bytes. For Directions, the JSON status is checked first,
 * then the first route's first leg supplies the addresses, distance, duration and a decoded
 * polyline. For the map, each trace with at least two points is thinned, re-encoded and given a
 * numbered start marker; when no trace qualifies, the map falls back to a fixed center and zoom.
 * Failures are thrown through error() rather than returned as null.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.Itineraire
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.max

// TelranexApi asks Google for directions and for a static map, reading the answers.
// Declared elsewhere and used here:
//   private fun itineraireDirectionsValeur(etape: JsonObject, cle: String): Long
//   COULEURS_TRAJETS, decoderPolyline, encoderPolyline (top level of this file)
class TelranexApi(private val client: HttpClient) {

    // ── Itinéraire — Google Directions ────────────

    private suspend fun itineraireDirections(depart: String, arrivee: String): Itineraire {
        val json = client.get("https://maps.googleapis.com/maps/api/directions/json") {
            parameter("origin", depart)
            parameter("destination", arrivee)
            parameter("language", "fr")
            parameter("region", "fr")
            parameter("key", "YOUR_GOOGLE_MAPS_API_KEY")
        }.bodyAsText()
        // A body that is not a JSON object throws IllegalStateException through error.
        val racine = Json.parseToJsonElement(json) as? JsonObject
            ?: error("réponse illisible")
        val statut = racine["status"]?.jsonPrimitive?.contentOrNull
        if (statut != "OK") {
            // Any status other than OK throws. The message is a French text for ZERO_RESULTS or
            // NOT_FOUND; otherwise it is Google's error_message, then the raw status, then a
            // generic text when the status is missing.
            error(when (statut) {
                "ZERO_RESULTS" -> "aucun itinéraire routier"
                "NOT_FOUND" -> "adresse introuvable"
                else -> racine["error_message"]?.jsonPrimitive?.contentOrNull ?: statut ?: "erreur Google"
            })
        }
        // Only the first route and its first leg are read, so alternative routes and further legs
        // are ignored.
        val route = (racine["routes"] as JsonArray).first() as JsonObject
        val leg = (route["legs"] as JsonArray).first() as JsonObject
        // Google's formatted addresses replace the caller's input when present; otherwise the
        // input strings are kept.
        val departAdresse = leg["start_address"]?.jsonPrimitive?.contentOrNull ?: depart
        val arriveeAdresse = leg["end_address"]?.jsonPrimitive?.contentOrNull ?: arrivee
        val distanceMetres = itineraireDirectionsValeur(leg, "distance")
        val dureeSec = itineraireDirectionsValeur(leg, "duration")
        // A missing overview polyline becomes an empty string, which is passed to decoderPolyline
        // as is.
        val points = (route["overview_polyline"] as? JsonObject)
            ?.get("points")?.jsonPrimitive?.contentOrNull.orEmpty()
        return Itineraire(
            depart = departAdresse,
            arrivee = arriveeAdresse,
            distanceMetres = distanceMetres,
            dureeSec = dureeSec,
            distanceTexte = null,
            polyline = decoderPolyline(points),
            fournisseur = "Directions",
        )
    }

    // ── Carte — Google Static Maps ───────────

    /**
     * Fond de carte routier (Google Static Maps), avec pour chaque
     * itinéraire son tracé (encoded polyline), son point de départ numéroté et
     * la fin du premier tracé marquée ; sans tracé, la carte est centrée sur la France.
     */
    suspend fun carteGoogle(
        traces: List<List<Pair<Double, Double>>>,
        largeur: Int,
        hauteur: Int,
    ): ByteArray = client.get("https://maps.googleapis.com/maps/api/staticmap") {
        // Each side is clamped to 100..640, so a request for 50x900 becomes 100x640.
        parameter("size", "${largeur.coerceIn(100, 640)}x${hauteur.coerceIn(100, 640)}")
        // Scale 2 asks for double pixel density over the same map area.
        parameter("scale", 2)
        parameter("language", "fr")
        parameter("region", "fr")
        // Traces with fewer than two points draw no path and get no marker.
        val avecTrace = traces.filter { it.size >= 2 }
        if (avecTrace.isEmpty()) {
            parameter("center", "46.6,2.4")
            parameter("zoom", 5)
        } else {
            // Le tracé est allégé avant d'être encodé : un point sur `pas`,
            // plus le dernier point.
            val maxPoints = max(60, 300 / avecTrace.size)
            avecTrace.forEachIndexed { i, trace ->
                val couleur = COULEURS_TRAJETS[i % COULEURS_TRAJETS.size]
                // maxPoints is max(60, 300 / number of traces), so one trace keeps about 300
                // points, three keep 100 each, and six or more fall to the floor of 60. Example:
                // 1000 points with maxPoints 300 gives pas 3, which keeps indices 0, 3, …, 999 and
                // then appends the last point again.
                val pas = max(1, trace.size / maxPoints)
                val allege = trace.filterIndexed { idx, _ -> idx % pas == 0 } + trace.last()
                // path and markers are appended rather than set, so each trace adds its own
                // repeated query parameter.
                url.parameters.append("path", "color:0x${couleur}ff|weight:5|enc:${encoderPolyline(allege)}")
                // Marqueur numéroté au départ du tracé.
                url.parameters.append("markers", "color:0x${couleur}|label:${i + 1}|${trace.first().second},${trace.first().first}")
            }
            // Only the end of the first drawable trace gets the red S marker.
            val destination = avecTrace.first().last()
            // Pairs hold longitude first, so markers write second then first to produce lat,lng.
            url.parameters.append("markers", "color:0xdc2626|label:S|${destination.second},${destination.first}")
        }
        parameter("key", "YOUR_GOOGLE_MAPS_API_KEY")
    }.readRawBytes()

}
