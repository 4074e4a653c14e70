/*
 * Text and time helpers for editing a planning entry. contientMot does case-insensitive whole-word
 * matching. ligneDeTypes decides whether an "Unité" line is built only from intervention type
 * designations. versAffichage and versServeur convert between the stored "HHMM" form and the
 * "HH:MM" form of a time field, and they share no state.
 */
package com.quaneza.telranex2.web.planning

import com.quaneza.telranex2.model.ActivitesPlanning
import com.quaneza.telranex2.model.TypeInterventionPlanning

/**
 * Maps upper-case sector names to numeric identifiers.
 */
private val ID_SECTEURS = mapOf(
    "MARSEILLE" to 1L, "SAINT ROMAIN" to 2L, "LYON" to 3L,
    "BAZAS" to 4L, "PARIS" to 5L,
)

/** Ligne d'affichage « Unité : X » / « Appareil : X ». */
private val LIGNE_ETIQUETEE = Regex(
    "^(Unité|Appareil)\\s*:\\s*(.*)$",
    RegexOption.IGNORE_CASE,
)

/** Le mot (sans espaces autour) apparaît-il comme mot entier dans le texte, sans tenir compte de la casse ? */
fun contientMot(texte: String, mot: String): Boolean {
    val m = mot.trim()
    if (m.isEmpty()) return false
    // Letters and digits count as word characters, so "Lyon" matches in "Agence Lyon-Est" but not
    // in "Lyonnais"; the escape makes dots or plus signs in the word literal.
    val re = Regex(
        "(^|[^\\p{L}\\p{N}])" + Regex.escape(m) + "([^\\p{L}\\p{N}]|\$)",
        RegexOption.IGNORE_CASE,
    )
    return re.containsMatchIn(texte)
}

/**
 * Le type s'applique-t-il à l'activité ? Il faut une désignation renseignée et au moins
 * une activité commune (colmatage, résine ou obturation).
 */
private fun TypeInterventionPlanning.pour(a: ActivitesPlanning): Boolean =
    designation.isNotBlank() &&
        ((a.colmatage && colmatage) ||
            (a.resine && resine) ||
            (a.obturation && obturation))

/**
 * La ligne « Unité : X » n'est-elle composée QUE de pièces connues (désignations des
 * types d'intervention) ? Chaque désignation est retirée (la plus longue d'abord), puis
 * il ne doit rester que de la ponctuation/liaison (« + , / ; & - et »).
 * Une saisie libre (noms propres, effracteurs) laisse du résidu ⇒ false. Sinon true
 * (au moins une pièce retirée).
 */
private fun ligneDeTypes(ligne: String, types: List<TypeInterventionPlanning>): Boolean {
    var reste = ligne
    // Longer designations are removed first, so a shorter designation contained in a longer one
    // cannot split it and leave residue.
    for (t in types
        .filter { it.designation.isNotBlank() }
        .sortedByDescending { it.designation.length }) {
        reste = reste.replace(Regex(Regex.escape(t.designation.trim()), RegexOption.IGNORE_CASE), " ")
    }
    // The reste != ligne check makes a line holding only separators, or an empty line, return
    // false, since nothing was removed.
    return reste.replace(Regex("[+,/;&-]|\\bet\\b"), " ").isBlank() && reste != ligne
}

/**
 * Heure stockée (« HHMM » ou vide) → affichage « HH:MM » (sans secondes).
 */
private fun versAffichage(h: String): String {
    // Non-digits are dropped, then the digits are padded and the last four kept: "930" gives
    // "09:30", "" gives "00:00", and "12345" gives "23:45".
    val c = h.filter { it.isDigit() }.padStart(4, '0').takeLast(4)
    return "${c.take(2)}:${c.takeLast(2)}"
}

/** Valeur du champ time (« HH:MM ») → chaîne serveur « HHMM » ; null si invalide/vide. */
private fun versServeur(h: String): String? {
    val c = h.filter { it.isDigit() }
    val s = when (c.length) {
        // One or two digits are read as hours only, so "9" becomes "0900".
        1, 2 -> c.padStart(2, '0') + "00"
        // Three digits are read as H plus MM, so "930" becomes "0930".
        3 -> "0" + c
        4 -> c
        else -> return null
    }
    // Out-of-range parts are rejected, so "2560" gives hh 25 and returns null.
    val hh = s.take(2).toInt(); val mm = s.takeLast(2).toInt()
    return if (hh in 0..23 && mm in 0..59) s else null
}
