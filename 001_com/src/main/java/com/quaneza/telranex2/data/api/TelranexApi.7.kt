/*
 * Computes an itinerary by trying Routes first and falling back to Directions; if both fail, it
 * throws one error whose wording depends on whether Routes answered HTTP 403 and how Directions
 * failed.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.Itineraire
import io.ktor.client.plugins.ResponseException
import io.ktor.http.HttpStatusCode
import java.util.concurrent.CancellationException

class TelranexApi {

    /**
     * Calcule l'itinéraire via Google (Routes API, repli Directions).
     */
    private suspend fun itineraireGoogle(depart: String, arrivee: String): Itineraire {
        // Routes API en priorité ; repli Directions sinon.
        try {
            return itineraireRoutes(depart, arrivee)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine stops here rather than
            // starting the fallback.
            throw e
        } catch (erreurRoutes: Exception) {
            try {
                return itineraireDirections(depart, arrivee)
            } catch (e: CancellationException) {
                throw e
            } catch (erreurDirections: Exception) {
                // A null message counts as empty, so legacyBloque is then false.
                val legacyBloque = (erreurDirections.message ?: "")
                    .contains("legacy", ignoreCase = true)
                // Only an HTTP 403 response from Routes counts as refused; timeouts or other
                // statuses do not.
                val routesRefusee = erreurRoutes is ResponseException &&
                    erreurRoutes.response.status == HttpStatusCode.Forbidden

                // Every branch calls error(), which throws IllegalStateException, so nothing is
                // returned. Example: Routes 500 plus a Directions IOException gives "Calcul
                // d'itinéraire impossible : " and its message, with no suffix.
                return when {
                    routesRefusee && erreurDirections is ResponseException -> error(
                        "La clé Google n'autorise pas Routes API : vérifiez dans la Google Cloud " +
                            "Console que l'API est activée sur le projet de la clé et autorisée " +
                            "dans ses restrictions.",
                    )
                    // Routes 403 plus a Directions message containing "Legacy" also gives the key
                    // message.
                    routesRefusee && legacyBloque -> error(
                        "La clé Google n'autorise pas Routes API : vérifiez dans la Google Cloud " +
                            "Console que l'API est activée sur le projet de la clé et autorisée " +
                            "dans ses restrictions.",
                    )
                    else -> error(
                        "Calcul d'itinéraire impossible : " +
                            (erreurDirections.message ?: "erreur réseau") +
                            if (routesRefusee) " (Routes API refusée par la clé Google)" else "",
                    )
                }
            }
        }
    }

}
