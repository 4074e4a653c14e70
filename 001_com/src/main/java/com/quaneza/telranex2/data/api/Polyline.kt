/*
 * Google's encoded polyline format (precision 1e-5), both ways. Points are (longitude, latitude)
 * pairs, the order used by the route traces; the format itself stores latitude first.
 */
package com.quaneza.telranex2.data.api

import kotlin.math.roundToInt

/** Décode une polyline Google en points (longitude, latitude). */
fun decoderPolyline(enc: String): List<Pair<Double, Double>> {
    val points = mutableListOf<Pair<Double, Double>>()
    var i = 0
    var lat = 0
    var lng = 0
    // Each value is a zig-zag delta split in 5-bit chunks, offset by 63; a chunk below 0x20 ends it.
    fun valeur(): Int {
        var resultat = 0
        var decalage = 0
        var b: Int
        do {
            b = enc[i++].code - 63
            resultat = resultat or ((b and 0x1f) shl decalage)
            decalage += 5
        } while (b >= 0x20)
        return if (resultat and 1 != 0) (resultat shr 1).inv() else resultat shr 1
    }
    while (i < enc.length) {
        lat += valeur()
        lng += valeur()
        points += Pair(lng / 1e5, lat / 1e5)
    }
    return points
}

/** Encode des points (longitude, latitude) en polyline Google. */
fun encoderPolyline(pts: List<Pair<Double, Double>>): String {
    val sb = StringBuilder()
    fun ajouter(delta: Int) {
        var v = if (delta < 0) (delta shl 1).inv() else delta shl 1
        while (v >= 0x20) {
            sb.append(((0x20 or (v and 0x1f)) + 63).toChar())
            v = v shr 5
        }
        sb.append((v + 63).toChar())
    }
    var latPrec = 0
    var lngPrec = 0
    for ((lon, lat) in pts) {
        val iLat = (lat * 1e5).roundToInt()
        val iLng = (lon * 1e5).roundToInt()
        ajouter(iLat - latPrec)
        ajouter(iLng - lngPrec)
        latPrec = iLat
        lngPrec = iLng
    }
    return sb.toString()
}
