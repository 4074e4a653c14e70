/*
 * Stand-in for the public web services the program calls by name, served on one port under their
 * own paths (telranex.services.url replaces their scheme and host):
 *  - geo.api.gouv.fr  GET /communes : commune search over the communes of services.json;
 *  - Google Routes    POST /directions/v2:computeRoutes and Directions GET /maps/api/directions/json :
 *    routes between the two communes named in the addresses, distance and duration from their
 *    coordinates, encoded polyline of the straight line, tolls from distance and vehicle class;
 *  - HERE             GET /v8/routes : tolls between two coordinates for a car or a class-2 truck;
 *  - data.economie.gouv.fr GET /api/explore/v2.1/catalog/datasets/{jeu}/records : avg() of the
 *    station prices of services.json;
 *  - Google Static Maps GET /maps/api/staticmap : a plain image of the requested size.
 */
package com.quaneza.telranex2.stubs

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

internal class Services(private val d: Obj) {
    fun traiter(r: Requete): Reponse {
        val chemin = r.segments.joinToString("/")
        return when {
            chemin == "communes" -> communes(r)
            chemin == "directions/v2:computeRoutes" -> {
                val c = r.json as Obj
                val t = trajet(c.o("origin").s("address"), c.o("destination").s("address")) ?: return json(emptyMap<String, Any>())
                json(mapOf("routes" to listOf(mapOf("distanceMeters" to t.metres, "duration" to "${t.secondes}s",
                    "polyline" to mapOf("encodedPolyline" to t.polyline),
                    "travelAdvisory" to mapOf("tollInfo" to mapOf("estimatedPrice" to listOf(prixGoogle(peage(t.metres, "car")))))))))
            }
            chemin == "maps/api/directions/json" -> {
                val t = trajet(r.param("origin").orEmpty(), r.param("destination").orEmpty())
                    ?: return json(mapOf("status" to "NOT_FOUND", "routes" to emptyList<Any>()))
                json(mapOf("status" to "OK", "routes" to listOf(mapOf(
                    "legs" to listOf(mapOf("start_address" to t.depart, "end_address" to t.arrivee,
                        "distance" to mapOf("value" to t.metres), "duration" to mapOf("value" to t.secondes))),
                    "overview_polyline" to mapOf("points" to t.polyline)))))
            }
            chemin == "v8/routes" -> {
                val (o, a) = listOf("origin", "destination").map { p -> r.param(p).orEmpty().split(',').map { it.toDouble() } }
                val metres = metres(o[0], o[1], a[0], a[1])
                json(mapOf("routes" to listOf(mapOf("sections" to listOf(mapOf(
                    "summary" to mapOf("length" to metres, "duration" to secondes(metres)),
                    "tolls" to listOf(mapOf("fares" to listOf(mapOf("price" to mapOf("type" to "value",
                        "value" to peage(metres, r.param("transportMode") ?: "car"), "currency" to "EUR")))))))))))
            }
            chemin.startsWith("api/explore/v2.1/catalog/datasets/") && chemin.endsWith("/records") -> {
                // select=avg(champ) as alias, … : moyenne de chaque champ sur les stations.
                val ligne = Regex("""avg\((\w+)\)\s+as\s+(\w+)""").findAll(r.param("select").orEmpty()).associate { m ->
                    val prix = d.l("stations").mapNotNull { it[m.groupValues[1]] as? Number }.map { it.toDouble() }
                    m.groupValues[2] to prix.average()
                }
                json(mapOf("total_count" to 1, "results" to listOf(ligne)))
            }
            chemin == "maps/api/staticmap" -> {
                val (l, h) = r.param("size").orEmpty().split('x').map { it.toInt() }
                val echelle = r.param("scale")?.toInt() ?: 1
                octets(png(l * echelle, h * echelle, d.s("couleur_carte")), "image/png")
            }
            else -> introuvable()
        }
    }

    private fun communes(r: Requete): Reponse {
        val q = normaliser(r.param("nom").orEmpty())
        val champs = r.param("fields")?.split(',') ?: listOf("nom", "code", "codesPostaux", "codeDepartement", "population")
        // Un mot du nom commence par la recherche : « bourg » trouve Bourg-en-Bresse, pas Strasbourg.
        var liste = d.l("communes").filter { q.isNotEmpty() && " ${normaliser(it.s("nom"))}".contains(" $q") }.sortedBy { it.s("nom") }
        if (r.param("boost") == "population") liste = liste.sortedByDescending { it.long("population") }
        return json(liste.take(r.param("limit")?.toInt() ?: 20).map { c -> c.filterKeys { it in champs } })
    }

    private class Trajet(val depart: String, val arrivee: String, val metres: Long, val secondes: Long, val polyline: String)

    /** Commune nommée dans une adresse libre (le nom le plus long trouvé l'emporte). */
    private fun commune(adresse: String): Obj? = " ${normaliser(adresse)} ".let { a ->
        d.l("communes").filter { " ${normaliser(it.s("nom"))} " in a }.maxByOrNull { it.s("nom").length }
    }

    @Suppress("UNCHECKED_CAST")
    private fun Obj.lonLat() = (o("centre")["coordinates"] as List<Number>).map { it.toDouble() }

    private fun trajet(depart: String, arrivee: String): Trajet? {
        val (o, a) = listOf(commune(depart) ?: return null, commune(arrivee) ?: return null).map { it.lonLat() }
        val m = metres(o[1], o[0], a[1], a[0])
        // Tracé : 20 segments réguliers entre les deux centres.
        val points = (0..20).map { i -> o[1] + (a[1] - o[1]) * i / 20 to o[0] + (a[0] - o[0]) * i / 20 }
        return Trajet(depart, arrivee, m, secondes(m), polyline(points))
    }

    /** Distance routière estimée : grand cercle × 1,25. */
    private fun metres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Long {
        val r = Math.toRadians(1.0)
        val h = sin((lat2 - lat1) * r / 2).let { it * it } + cos(lat1 * r) * cos(lat2 * r) * sin((lon2 - lon1) * r / 2).let { it * it }
        return (2 * 6_371_000 * asin(sqrt(h)) * 1.25).roundToLong()
    }

    /** Vitesse moyenne de 85 km/h. */
    private fun secondes(metres: Long) = (metres / (85_000.0 / 3600)).roundToLong()

    /** Péage au kilomètre selon la classe du véhicule (car ou truck), arrondi au centime. */
    private fun peage(metres: Long, mode: String) = (metres / 1000.0 * d.o("peage_km").n(mode) * 100).roundToLong() / 100.0

    private fun prixGoogle(euros: Double) = mapOf("currencyCode" to "EUR", "units" to euros.toLong().toString(),
        "nanos" to ((euros - euros.toLong()) * 1e9).roundToLong())

    /** Encodage « encoded polyline » (précision 1e-5) de points (lat, lon). */
    private fun polyline(points: List<Pair<Double, Double>>): String = buildString {
        var pLat = 0L; var pLon = 0L
        points.forEach { (lat, lon) ->
            val la = (lat * 1e5).roundToLong(); val lo = (lon * 1e5).roundToLong()
            listOf(la - pLat, lo - pLon).forEach { delta ->
                var v = if (delta < 0) (delta shl 1).inv() else delta shl 1
                while (v >= 0x20) { append(((0x20 or (v and 0x1f).toInt()) + 63).toChar()); v = v shr 5 }
                append((v + 63).toInt().toChar())
            }
            pLat = la; pLon = lo
        }
    }
}
