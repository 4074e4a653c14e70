/*
 * Adds HERE toll data to an itinerary, running its peagesHere requests concurrently inside one
 * coroutineScope. peagesHere is always filled from HERE. peages keeps an existing value and
 * otherwise takes the HERE result. source records which of the two supplied peages.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.Itineraire
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun TelranexApi.avecPeagesHereItineraire(
    itineraire: Itineraire,
    o: Pair<Double, Double>,
    a: Pair<Double, Double>
): Itineraire = coroutineScope {
    // Known tolls are kept; HERE only fills them in when missing
    val part1 = (if (itineraire.peages == null) async { peagesHere(o, a, false) } else null)
    // Requested even when peages is already known.
    val part2 = async { peagesHere(o, a, true) }
    val peages = (itineraire.peages ?: part1?.await())
    return@coroutineScope itineraire.copy(
        peages = peages,
        peagesHere = part2.await(),
        source = if (itineraire.peages != null) {
            "Google"
        } else {
            if (peages != null) {
                "HERE"
            } else {
                // Neither source yielded tolls.
                null
            }
        }
    )
}
