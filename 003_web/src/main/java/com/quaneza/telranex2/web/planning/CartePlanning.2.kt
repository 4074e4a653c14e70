/*
 * Draws a France base map on a Compose canvas and toggles which site is selected. Each flattened
 * lon/lat array becomes a closed path through the shared projection. The country is filled white
 * first, region borders are stroked over it, and the country border is stroked last so it stays on
 * top.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** Polygone fermé construit à partir d'une liste aplatie lon/lat. */
private fun cheminOf(
        p: FloatArray,
        ox: Double,
        echelle: Double,
        oy: Double,
): Path {
        val path = Path()
        var x = 0
        // Values are read in (lon, lat) pairs; a trailing odd value is skipped because the loop
        // needs x + 1 in range, so 5 floats give two vertices.
        while (x + 1 < p.size) {
                val o = projeter(ox, echelle, oy, p[x].toDouble(), p[x + 1].toDouble())
                if (x == 0) path.moveTo(o.x, o.y) else path.lineTo(o.x, o.y)
                x += 2
        }
        // Closing joins the last vertex back to the first, so the white fill covers the whole
        // polygon.
        path.close()
        return path
}

/** Projette une position lon/lat sur le canevas. */
private fun projeter(
        ox: Double,
        echelle: Double,
        oy: Double,
        lon: Double,
        lat: Double,
): Offset {
        // Longitude is measured from -5.3 and multiplied by COS_LAT, so lon -5.3 lands exactly on
        // ox.
        val x =
                (ox + (lon - (-5.3)) * COS_LAT * echelle).toFloat()
        // Canvas y grows downward, so latitude is measured down from 51.2: lat 51.2 gives oy, and
        // lat 50.2 gives oy + echelle.
        val y = (oy + (51.2 - lat) * echelle).toFloat()
        return Offset(x, y)
}

/** Fond de carte (France). */
private fun DrawScope.drawFond(
        ox: Double,
        echelle: Double,
        oy: Double,
) {
        for (contour in CONTOUR_FRANCE) {
                drawPath(
                        cheminOf(contour, ox, echelle, oy),
                        color = Color.White,
                )
        }
        for (contour in CONTOURS_REGIONS) {
                drawPath(
                        cheminOf(contour, ox, echelle, oy),
                        color = Color(0xFFCBD5E1),
                        style = Stroke(width = 1f),
                )
        }
        /** Contour de la France par-dessus, plus visible. */
        for (contour in CONTOUR_FRANCE) {
                drawPath(
                        cheminOf(contour, ox, echelle, oy),
                        color = Color(0xFF64748B),
                        style = Stroke(width = 1.6f),
                )
        }
}

/** Sélectionne le site, ou le désélectionne s'il l'était déjà. */
private fun selectSite(s: SiteCarte, choisi: MutableState<String?>) {
        // Choosing the same key again clears the selection to null; any other key replaces it.
        choisi.value = if (choisi.value == s.cle) null else s.cle
}
