/*
 * Lays out planning slots on a 7h–19h day: times are parsed and clamped to that window, titles
 * split on " / " into header and client, and slots packed into non-overlapping lanes. Lane packing
 * and the hour ruler share the same 420–1140 minute scale.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.CreneauPlanning
import com.quaneza.telranex2.web.theme.Pro

// Parses "HH:MM" into minutes since midnight, or null if malformed.
private fun minutes(h: String): Int? {
    val p = h.split(":"); if (p.size != 2) return null
    val a = p[0].toIntOrNull() ?: return null; val b = p[1].toIntOrNull() ?: return null
    return a * 60 + b
}

/**
 * A missing or malformed start falls back to 7h, and an early time such as "06:30" is clamped up
 * to 420.
 */
private val CreneauPlanning.debutMin: Int get() = (minutes(heureDebut) ?: 7 * 60).coerceIn(7 * 60, 19 * 60)
/**
 * The end is clamped no earlier than the start, so a slot never has negative length.
 */
private val CreneauPlanning.finMin: Int get() = (minutes(heureFin) ?: 19 * 60).coerceIn(debutMin, 19 * 60)

fun CreneauPlanning.client(): String {
    val r = titre.split(" / ", limit = 2)
    return if (r.size == 2) r[1].trim() else titre
}

private fun CreneauPlanning.entete(): String {
    val r = titre.split(" / ", limit = 2)
    return if (r.size == 2) r[0].trim() else ""
}

private fun CreneauPlanning.nature(): String {
    val lignes = descriptif.lines().map { it.trim() }
    // Takes the last non-blank line that isn't an "Unité:" or "Appareil:" label, or an empty
    // string if there is none.
    return lignes.lastOrNull { it.isNotEmpty() && Regex("^(Unité|Appareil)\\s*:", RegexOption.IGNORE_CASE).containsMatchIn(it).not() } ?: ""
}

// Puts each slot in the first lane that is free at its start; returns the lanes and their count.
private fun couloirs(liste: List<CreneauPlanning>): Pair<Map<Long, Int>, Int> {
    val fins = mutableListOf<Int>(); val res = mutableMapOf<Long, Int>()
    for (c in liste.sortedWith(compareBy({ it.debutMin }, { it.finMin }))) {
        // Slots are sorted by start, so a lane is reused once its last end is at or before this
        // start; touching slots share a lane.
        var n = fins.indexOfFirst { it <= c.debutMin }
        // The 0 placeholder is overwritten on the next line.
        if (n < 0) { n = fins.size; fins.add(0) }
        fins[n] = c.finMin; res[c.id] = n
    }
    // The count is at least 1, so an empty list still gets one lane.
    return res to fins.size.coerceAtLeast(1)
}

// Hour ruler from 7h to 19h, labelling odd hours.
@Composable
private fun Reglette(largeur: Dp) {
    Box(Modifier.width(largeur).height(18.dp)) {
        (7..19 step 1).forEach { h ->
            val x = largeur * ((h * 60 - 420) / 720f)
            // The label is shifted 8dp left to sit near its tick, but never past the left edge.
            if (h % 2 == 1) Text(h.toString() + "h", modifier = Modifier.offset(x = (x - 8.dp).coerceAtLeast(0.dp)), color = Pro.discret, fontSize = 10.5.sp)
        }
    }
}
