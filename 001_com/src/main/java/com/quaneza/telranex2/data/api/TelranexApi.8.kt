/*
 * Builds a driving route between two free-text addresses by posting a JSON request to the Google
 * Routes computeRoutes endpoint and turning its reply into an Itineraire. One Ktor client is
 * created per TelranexApi instance and reused. itineraireRoutes assembles the body and sends it
 * with a field mask. It then parses the raw reply text itself, takes the first route, and reads
 * the distance, duration, euro toll price and encoded polyline from it.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.Itineraire
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.DEFAULT
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class TelranexApi {

    /**
     * The reply is read as text and parsed with the default Json below, so these lenient and
     * coercion settings only apply to typed body conversion and play no part in that parsing.
     */
    private val client = HttpClient {
        install(ContentNegotiation) {
            json(Json {
                isLenient = true
                ignoreUnknownKeys = true
                coerceInputValues = true
            })
        }
        install(Logging) {
            logger = Logger.DEFAULT
            level = LogLevel.INFO
        }
    }

    // ── Itinéraire routier via Google Routes API ──
    private suspend fun itineraireRoutes(depart: String, arrivee: String): Itineraire {
        // Both ends are sent as plain addresses, so the server resolves them; TRAFFIC_UNAWARE
        // keeps the duration independent of live traffic.
        val corps = buildJsonObject {
            putJsonObject("origin") { put("address", depart) }
            putJsonObject("destination") { put("address", arrivee) }
            put("travelMode", "DRIVE")
            put("routingPreference", "TRAFFIC_UNAWARE")
            // Demande le prix des péages dans la réponse
            putJsonArray("extraComputations") { add("TOLLS") }
            putJsonObject("routeModifiers") {
                putJsonObject("vehicleInfo") { put("emissionType", "DIESEL") }
            }
            put("languageCode", "fr-FR")
            put("regionCode", "FR")
        }

        // The field mask limits the reply to distance, duration, polyline and toll info, so any
        // other route field read below would come back absent.
        val response = client.post("https://routes.googleapis.com/directions/v2:computeRoutes") {
            header("X-Goog-Api-Key", "YOUR_GOOGLE_MAPS_API_KEY")
            // Masque de champs : réponse minimale
            header(
                "X-Goog-FieldMask",
                "routes.distanceMeters,routes.duration,routes.polyline.encodedPolyline," +
                    "routes.travelAdvisory.tollInfo"
            )
            contentType(ContentType.Application.Json)
            setBody(corps.toString())
        }.bodyAsText()

        val root = Json.parseToJsonElement(response) as? JsonObject
        // A reply that is not an object, lacks a routes array or has an empty one ends in error(),
        // which throws IllegalStateException naming both addresses.
        val route = (root?.get("routes") as? JsonArray)?.firstOrNull() as? JsonObject
            ?: error("aucun itinéraire trouvé entre « $depart » et « $arrivee »")

        // Péages : travelAdvisory.tollInfo.estimatedPrice = [{currencyCode, units, nanos}]
        val nombre = { el: JsonElement? ->
            el?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0
        }
        // Only the EUR entry counts, as units plus nanos/1e9: units "12" with nanos 500000000
        // gives 12.5. Without tollInfo or a EUR price, peages stays null rather than 0.
        val peages = (route["travelAdvisory"] as? JsonObject)?.get("tollInfo")
            ?.let { it as? JsonObject }
            ?.let {
                ((it["estimatedPrice"] as? JsonArray) ?: emptyList())
                    .filterIsInstance<JsonObject>()
                    .find { prix -> prix["currencyCode"]?.jsonPrimitive?.contentOrNull == "EUR" }
                    ?.let { prix -> nombre(prix["units"]) + nombre(prix["nanos"]) / 1e9 }
            }

        return Itineraire(
            depart = depart,
            arrivee = arrivee,
            // distance en mètres
            distanceMetres = route["distanceMeters"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L,
            // durée au format "1234s"
            dureeSecondes = route["duration"]?.jsonPrimitive?.contentOrNull
                ?.removeSuffix("s")?.toDoubleOrNull()?.toLong() ?: 0L,
            prixPeages = peages,
            polyline = decoderPolyline(
                (route["polyline"] as? JsonObject)?.get("encodedPolyline")
                    ?.jsonPrimitive?.contentOrNull ?: ""
            ),
            source = "Routes"
        )
    }

}
