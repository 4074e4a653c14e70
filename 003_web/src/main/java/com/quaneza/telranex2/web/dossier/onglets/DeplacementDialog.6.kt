/*
 * Computes the cost of a trip and draws a preview of its route traces for a travel dialog.
 * CarteTrajet fits every trace point into a longitude/latitude box with a margin, shrinks
 * longitude by the cosine of the middle latitude, and places each point on the canvas through
 * pointTrajet. cheminTrajet uses the same projection parameters to build a closed path. cout turns
 * a trip's one-way itinerary into round-trip distance, time, fuel, tolls and labour, reading
 * consumption and prices from shared Compose state.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import com.quaneza.atelierpresto.loadSetting
import com.quaneza.telranex2.web.planning.cleSecteur
import kotlin.math.PI
import kotlin.math.cos

/** Aperçu des tracés d'itinéraire, cadrés sur leur emprise avec une marge. */
@Composable
internal fun CarteTrajet(traces: List<List<Pair<Double, Double>>>) {
    val points = traces.flatten()
    // At least two points are needed to find an extent; with fewer, a fixed box is used so the
    // scale stays finite.
    val (lonMin, lonMax, latMin, latMax) = if (points.size >= 2) {
        val lo1 = points.minOf { it.first }
        val lo2 = points.maxOf { it.first }
        val la1 = points.minOf { it.second }
        val la2 = points.maxOf { it.second }
        val m = maxOf(lo2 - lo1, la2 - la1, 0.25) * 0.25
        listOf(lo1 - m, lo2 + m, la1 - m, la2 + m)
    } else {
        // Sans tracé exploitable : la France métropolitaine.
        listOf(-5.3, 9.7, 41.25, 51.2)
    }
    // Un degré de longitude est plus court qu'un degré de latitude à cette latitude.
    val cosLat = cos((latMin + latMax) / 2 * PI / 180)
    // France, its regions, then each trace in its colour (drawCarteTrajet).
    Canvas(Modifier.fillMaxSize()) { drawCarteTrajet(lonMin, lonMax, latMin, latMax, cosLat, traces) }
}

/** Adresse de départ d'une agence : celle des réglages si elle est renseignée, sinon celle par défaut. */
internal fun adresseAgence(a: String): String =
    loadSetting("deplacement.adresse." + cleSecteur(a))?.takeIf { it.isNotBlank() }
        ?: DEPART_AGENCE[cleSecteur(a)]
        ?: ""

/** Coût actualisé d'un trajet, ou null si le trajet n'a pas encore d'itinéraire. */
internal fun cout(
    consos: SnapshotStateMap<Vehicule, Double?>,
    carburant: MutableState<Double?>,
    essence: MutableState<Double?>,
    taux: MutableState<Double?>,
    tr: Trajet,
): Cout? {
    val it = tr.itineraire ?: return null
    // Round trips and vehicles count as at least 1, while technicians may be 0, which gives zero
    // labour hours.
    val nbAR = (tr.allersRetours ?: 1.0).coerceAtLeast(1.0)
    val nbVeh = (tr.vehicules ?: 1.0).coerceAtLeast(1.0)
    val nbTech = (tr.techniciens ?: 0.0).coerceAtLeast(0.0)
    // L'itinéraire ne donne que l'aller : il est doublé pour l'aller-retour.
    val metres = it.distanceMetres * 2.0 * nbAR
    val secondes = it.dureeSecondes * 2.0 * nbAR
    // Consommation aux 100 km, par véhicule engagé.
    val litres = metres / 1000 * (consos[tr.vehicule] ?: 0.0) / 100 * nbVeh
    // La main-d'œuvre se compte par technicien.
    val heures = arrondi2(secondes / 3600 * nbTech)
    // When the matching fuel price is missing, the fuel cost comes out as 0.
    val prixLitre = if (tr.vehicule.gazole) carburant.value else essence.value
    // Le péage saisi pour l'aller : aller-retour par véhicule engagé, comme le carburant.
    val peage = arrondi2((tr.peagesAller ?: 0.0) * 2 * nbAR * nbVeh)
    // For example, 50 km one way with 1 round trip and 2 vehicles at 8 L/100 km gives 100 km, 8 L
    // each, 16 L in total. The labour cost is null only when no hourly rate is set.
    return Cout(
        metres,
        secondes,
        litres,
        arrondi2(litres * (prixLitre ?: 0.0)),
        peage,
        heures,
        taux.value?.let { t -> arrondi2(heures * t) },
    )
}

/** Lien d'itinéraire en voiture sur Google Maps, du départ du trajet à l'arrivée saisie. */
internal fun lienGoogle(arrivee: MutableState<String>, tr: Trajet): String =
    "https://www.google.com/maps/dir/?api=1&travelmode=driving&origin=" +
        tr.depart.trim().encodeUrl() + "&destination=" +
        arrivee.value.trim().encodeUrl()

/**
 * Index 0 is the main agency, and any other index is labelled as reinforcement.
 */
internal fun libelleTrajet(n: Int, tr: Trajet): String =
    if (n == 0) tr.agence else "Renfort " + tr.agence

// Projection à plat d'un point (lon, lat) sur le canevas.
internal fun pointTrajet(
    ox: Double, lonMin: Double, cosLat: Double, e: Double, oy: Double, latMax: Double,
    lon: Double, lat: Double,
): Offset = Offset(
    (ox + (lon - lonMin) * cosLat * e).toFloat(),
    (oy + (latMax - lat) * e).toFloat(),
)

// Chemin fermé reliant les couples (lon, lat) successifs de [contour], projetés sur le canevas.
internal fun cheminTrajet(
    ox: Double, lonMin: Double, cosLat: Double, e: Double, oy: Double, latMax: Double,
    contour: FloatArray,
): Path = Path().apply {
    // Values are read as (lon, lat) pairs, and a trailing unpaired value is skipped.
    for (i in 0 until contour.size - 1 step 2) {
        val p = pointTrajet(ox, lonMin, cosLat, e, oy, latMax, contour[i].toDouble(), contour[i + 1].toDouble())
        // The first point starts the path, and each later one extends it.
        if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y)
    }
    // Closing the path joins the last point back to the first.
    close()
}
