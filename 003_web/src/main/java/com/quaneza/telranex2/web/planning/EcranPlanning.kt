/*
 * Provides display helpers for a planning screen: sector names become comparison keys or
 * title-case labels, each slot gets a colour triple and a morning/afternoon/day label, and a day
 * count becomes a long French date. The functions share no state and can be called in any order.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.ui.graphics.Color
import com.quaneza.expexpress.data.dateIsoDepuisJours
import com.quaneza.telranex2.model.CreneauPlanning
import java.util.Locale

/** Les secteurs gérés. */
val SECTEURS = listOf(
    "Saint Romain", "Paris", "Bazas", "Marseille",
    "Grand Est", "Saint Pol Sur Mer", "Lyon", "Loire Bretagne"
)

val ENCRE = Color(0xFF111827)
val GRIS_CARTE = Color(0xFF6B7280)

/** Forme normalisée d'un nom de secteur : minuscules, sans tirets ni espaces doublés, alias résolus. */
fun cleSecteur(s: String): String {
    // Hyphens become spaces before the misspelling is fixed, and split/filter/join collapses
    // repeated spaces, so "Gand-Est  " gives "grand est".
    var r = s.lowercase().replace('-', ' ').replace("gand est", "grand est").trim()
        .split(' ').filter { it.isNotEmpty() }.joinToString(" ")
    // Aliases match only the whole normalised string, so "nord est" is left unchanged.
    if (r == "nord") r = "saint pol sur mer"
    if (r == "loire") r = "loire bretagne"
    return r
}

/**
 * Splitting on single spaces keeps empty words, so double spaces survive in the label.
 */
fun libelleSecteur(s: String): String =
    s.lowercase().split(' ').joinToString(" ") { m ->
        m.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
    }

data class Teinte(val fond: Color, val liseré: Color, val texte: Color)

/**
 * Les couleurs d'un créneau : la prise de côte (ou l'importance 4) l'emporte,
 * sinon la teinte suit l'importance du RDV.
 */
fun teinte(c: CreneauPlanning): Teinte = when {
    /**
     * Checked first, so a coast-taking slot of importance 3 is still cyan. Any importance outside
     * 2 to 4 falls through to green.
     */
    c.priseDeCote || c.importance == 4 ->
        Teinte(Color(0xFFE0F7FA), Color(0xFF06B6D4), Color(0xFF0E7490))
    c.importance == 3 ->
        Teinte(Color(0xFFFEE2E2), Color(0xFFEF4444), Color(0xFFB91C1C))
    c.importance == 2 ->
        Teinte(Color(0xFFFFEDD5), Color(0xFFF59E0B), Color(0xFFB45309))
    else ->
        Teinte(Color(0xFFDCFCE7), Color(0xFF22C55E), Color(0xFF15803D))
}

/** Matin · Après-midi · Journée, d'après les heures « HH:MM » du créneau ; vide si elles ne se lisent pas. */
private fun moment(c: CreneauPlanning): String {
    // "08:30" reads as 830, so times compare as HHMM integers.
    val debut = c.heureDebut.replace(":", "").toIntOrNull() ?: return ""
    val fin = c.heureFin.replace(":", "").toIntOrNull() ?: return ""
    // The end time is tested first, so a 12:00–13:00 slot gives Matin.
    if (fin <= 1300) return "Matin"
    if (debut >= 1200) return "Après-midi"
    return "Journée"
}

private val JOURS = listOf(
    "lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche"
)
private val MOIS = listOf(
    "janvier", "février", "mars", "avril", "mai", "juin",
    "juillet", "août", "septembre", "octobre", "novembre", "décembre"
)

/** Un jour posé en français plein, p. ex. « jeudi 1 janvier 1970 ». */
fun dateLongue(jours: Long): String {
    val iso = dateIsoDepuisJours(jours)
    val (a, m, j) = iso.split('-')
    // Le jour 0 (1970-01-01) est un jeudi.
    val nomJour = JOURS[(((jours + 3) % 7) + 7).toInt() % 7]
    // toInt drops the leading zero, so "01" prints as 1.
    return "$nomJour ${j.toInt()} ${MOIS[m.toInt() - 1]} $a"
}
