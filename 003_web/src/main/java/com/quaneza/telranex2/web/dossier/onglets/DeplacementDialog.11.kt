/*
 * Draws a map of France with travel routes onto a Compose canvas. It fits the longitude/latitude
 * box into the canvas with a margin, then paints the filled country outline, thin region borders,
 * the outline again on top, each route and finally a destination marker. Every shape goes through
 * cheminTrajet or pointTrajet with the same offsets, scale and cosLat, so all layers line up.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.quaneza.telranex2.web.planning.CONTOURS_REGIONS
import com.quaneza.telranex2.web.planning.CONTOUR_FRANCE

internal fun DrawScope.drawCarteTrajet(
    lonMin: Double, lonMax: Double, latMin: Double, latMax: Double,
    cosLat: Double, traces: List<List<Pair<Double, Double>>>
) {
    val margin = 16.dp.toPx()
    // The longitude span is multiplied by cosLat so that east-west distances are corrected before
    // scaling.
    val tLon   = (lonMax - lonMin) * cosLat
    val tLat   = latMax - latMin
    // The scale e is the smaller of the two fits, so the whole box fits in both directions; for
    // example, 400 px usable over a span of 8 and 300 px over a span of 10 gives e = 30.
    val e      = minOf((size.width - 2 * margin) / tLon, (size.height - 2 * margin) / tLat)
    // ox and oy split the leftover space evenly, which centres the map.
    val ox     = (size.width  - tLon * e) / 2.0
    val oy     = (size.height - tLat * e) / 2.0

    // 1. Fond = contours de France détaillés remplis (donne la silhouette)
    CONTOUR_FRANCE.forEach { c ->
        drawPath(cheminTrajet(ox, lonMin, cosLat, e, oy, latMax, c), Color.White)
    }
    // 2. Régions (traits fins entre régions)
    CONTOURS_REGIONS.forEach { c ->
        drawPath(cheminTrajet(ox, lonMin, cosLat, e, oy, latMax, c),
            Color(0xFFCBD5E1), style = Stroke(1f))
    }
    // 3. Contour général par-dessus
    CONTOUR_FRANCE.forEach { c ->
        drawPath(cheminTrajet(ox, lonMin, cosLat, e, oy, latMax, c),
            Color(0xFF64748B), style = Stroke(1.5f))
    }
    // 4. Trajets
    var dernierPoint: Offset? = null
    traces.forEachIndexed { idx, trace ->
        if (trace.size < 2) return@forEachIndexed
        val c = couleurTrajet(idx)
        val chemin = androidx.compose.ui.graphics.Path()
        trace.forEachIndexed { k, (lon, lat) ->
            val pt = pointTrajet(ox, lonMin, cosLat, e, oy, latMax, lon, lat)
            if (k == 0) chemin.moveTo(pt.x, pt.y) else chemin.lineTo(pt.x, pt.y)
        }
        // A wider white stroke drawn under the coloured one gives each route a halo.
        drawPath(chemin, Color.White, style = Stroke(7f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        drawPath(chemin, c,           style = Stroke(4f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        trace.firstOrNull()?.let { (lon, lat) ->
            val pt = pointTrajet(ox, lonMin, cosLat, e, oy, latMax, lon, lat)
            drawCircle(Color.White, 9f, pt); drawCircle(c, 6.5f, pt)
        }
        trace.lastOrNull()?.let { (lon, lat) ->
            if (dernierPoint == null)
                dernierPoint = pointTrajet(ox, lonMin, cosLat, e, oy, latMax, lon, lat)
        }
    }
    // 5. Marqueur de destination
    dernierPoint?.let { pt ->
        drawCircle(Color.White, 10f, pt)
        drawCircle(Color(0xFFDC2626), 7.5f, pt)
    }
}
