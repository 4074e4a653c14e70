/*
 * Filters raw keystrokes for decimal, money, hour, integer and date fields, and passes converted
 * values to an onChange callback. Focus handlers record the previous focus in a MutableState, so
 * money text is reformatted on gaining focus and an hour is normalised on losing it. vChampCorps
 * wraps a field's content in CadreChamp and aligns it.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp

/** Décimal : filtre la saisie puis la convertit. */
private fun vChampDecimalSaisie(onChange: (Double?) -> Unit, texte: MutableState<String>, saisie: String) {
    // A keystroke with any other character is ignored, and texte keeps its last accepted text.
    val permis = saisie.all { it.isDigit() || it == ',' || it == '.' || it == '-' || it == ' ' }
    if (permis) {
        texte.value = saisie
        onChange(parseDecimal(saisie))
    }
}

/** Monétaire : saisie filtrée seulement pendant le focus, reformatée à la prise du focus. */
private fun vChampMonetaireSaisie(
    onChange: (Double?) -> Unit,
    focus: MutableState<Boolean>,
    texte: MutableState<String>,
    saisie: String
) {
    // While unfocused, edits are dropped, so the formatted text stays on screen.
    if (!focus.value) return
    val permis = saisie.all { it.isDigit() || it == ',' || it == '.' || it == '-' || it == ' ' }
    if (permis) {
        texte.value = saisie
        onChange(parseDecimal(saisie))
    }
}

private fun vChampMonetaireFocus(
    valeur: Double?,
    focus: MutableState<Boolean>,
    texte: MutableState<String>,
    f: FocusState
) {
    // Runs only on the unfocused-to-focused transition. It replaces the text with valeur at two
    // decimals.
    if (f.isFocused && !focus.value) {
        texte.value = formatDecimal(valeur, 2)
    }
    // The state is updated after the check, because the check needs the previous focus.
    focus.value = f.isFocused
}

/** Heure : chiffres et un seul ':' pendant la frappe, normalise à la perte du focus. */
private fun vChampHeureSaisie(onChange: (String) -> Unit, s: String) {
    // For example, "12:30" passes, and "1:2:3" fails the colon count.
    if (s.length > 6) return
    if (!s.all { it.isDigit() || it == ':' }) return
    if (s.count { it == ':' } > 1) return
    onChange(s)
}

private fun vChampHeureFocus(
    valeur: String,
    focus: MutableState<Boolean>,
    onChange: (String) -> Unit,
    f: FocusState
) {
    if (focus.value && !f.isFocused) {
        val norm = normaliserHeure(valeur)
        // The callback fires only when normalising changed the text.
        if (norm != valeur) onChange(norm)
    }
    focus.value = f.isFocused
}

/** Entier : chiffres seulement (9 au plus), convertis à chaque saisie. */
private fun vChampEntierSaisie(onChange: (Int?) -> Unit, s: String) {
    if (!s.all { it.isDigit() }) return
    // Nine digits always fit in an Int, so toIntOrNull gives null only for empty input.
    if (s.length > 9) return
    onChange(s.toIntOrNull())
}

/** Date : filtre la saisie fr et transmet la date iso quand elle est convertible. */
private fun vChampDateSaisie(onChange: (String) -> Unit, texte: MutableState<String>, s: String) {
    if (s.length > 10) return
    if (!s.all { it.isDigit() || it == '/' }) return
    texte.value = s
    val iso = frVersIso(s)
    // Partial dates still show in texte. While frVersIso gives null, the caller keeps its previous
    // value.
    if (iso != null) onChange(iso)
}

/** Cadre de VChamp : contenu aligné selon l'alignement du texte et le nombre de lignes. */
@Composable
private fun vChampCorps(
    lignes: Int,
    libelle: String,
    hauteurMin: Dp,
    bordure: Color,
    actif: Boolean,
    remplir: Boolean,
    compact: Boolean,
    focus: State<Boolean>,
    alignement: TextAlign,
    contenu: @Composable () -> Unit
) {
    CadreChamp(libelle, focus.value, null, hauteurMin, if (lignes <= 1) Alignment.CenterStart else Alignment.TopStart, bordure, actif, remplir, compact) {
        val align = when (alignement) {
            // For example, three lines with TextAlign.End give TopEnd, and one line gives
            // CenterEnd.
            TextAlign.End, TextAlign.Right -> if (lignes <= 1) Alignment.CenterEnd else Alignment.TopEnd
            TextAlign.Center -> if (lignes <= 1) Alignment.Center else Alignment.TopCenter
            else -> if (lignes <= 1) Alignment.CenterStart else Alignment.TopStart
        }
        Box(Modifier.fillMaxWidth(), contentAlignment = align) { contenu() }
    }
}
