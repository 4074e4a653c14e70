/*
 * Turns raw planning strings into display values: clock times, technician names and the day part
 * of planning timestamps.
 */
package com.quaneza.telranex2.model

/**
 * Characters 8–11 of the trimmed text become "HH:MM", so "XXXXXXXX0930" gives "09:30"; shorter
 * text gives an empty string.
 */
internal fun heure(texte: String): String = texte.trim()
    .takeIf { it.length >= 12 }
    ?.let { "${it.substring(8, 10)}:${it.substring(10, 12)}" }
    .orEmpty()

// Regroupe les segments séparés par '-' jusqu'à un segment contenant un espace,
// qui clôt le nom d'un technicien.
fun techniciens(liste: String): List<String> {
    val res = mutableListOf<String>()
    var enCours = ""
    // For "A-B C-D E", the segments A, "B C" and "D E" give the names "A-B C" and "D E".
    liste.split('-').map { it.trim() }.filter { it.isNotEmpty() }.forEach { m ->
        enCours = if (enCours.isEmpty()) m else "$enCours-$m"
        if (' ' in m) {
            res += enCours
            enCours = ""
        }
    }
    // Trailing segments without a space still form a last name, so "X" gives ["X"].
    if (enCours.isNotEmpty()) res += enCours
    return res
}

/**
 * Keeps the first eight characters, falling back to date when the text is shorter.
 */
val DatesPlanning.jourDebut: String
    get() = dateHeureDebut.toString().takeIf { it.length >= 8 }?.take(8) ?: date

val DatesPlanning.jourFin: String
    get() = dateHeureFin.toString().takeIf { it.length >= 8 }?.take(8) ?: date
