/*
 * Two Compose fields built on VChamp. The money field keeps its own raw text while focused and
 * shows valeur.formatMonetaire() otherwise. The time field filters each keystroke through
 * heureMasquee and normalizes the value on blur. Each field tracks focus in remembered state: its
 * onFocusChanged handler writes it and its other callbacks read it.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.style.TextAlign

/**
 * Champ monétaire : valeur Double? éditée en texte brut à 2 décimales pendant le focus,
 * affichée au format monétaire hors focus. Alignement à droite.
 * Le texte brut (`texte`) n'est resynchronisé depuis la valeur externe que lorsque
 * celle-ci ne correspond plus à ce qui est saisi.
 */
@Composable
fun VChampMonetaire(
    valeur: Double?,
    onChange: (Double?) -> Unit,
    modifier: Modifier = Modifier,
    actif: Boolean = true,
    libelle: String? = null,
    compact: Boolean = false,
) {
    val focused = remember { mutableStateOf(false) }
    val texte = remember { mutableStateOf(valeur.formatDecimal(2)) }

    LaunchedEffect(valeur) {
        // Parsed values are compared rather than strings, so a partial entry such as "12.5" is not
        // overwritten by "12.50" when the parent echoes back 12.5.
        if (parseDecimal(texte.value) != valeur) texte.value = valeur.formatDecimal(2)
    }

    VChamp(
        valeur = if (focused.value) texte.value else valeur.formatMonetaire(),
        onValueChange = remember(onChange) {
            { saisie: String ->
                texte.value = saisie
                // Only edits made while focused reach the parent.
                if (focused.value) onChange(parseDecimal(saisie))
            }
        },
        modifier = modifier.onFocusChanged(
            remember(valeur) {
                { f: FocusState ->
                    if (f.isFocused) {
                        focused.value = true
                        // Gaining focus drops any stale raw text and restarts from the current
                        // value.
                        texte.value = valeur.formatDecimal(2)
                    } else {
                        focused.value = false
                        val v = parseDecimal(texte.value)
                        // Blur only reformats the local text. The parent already holds the value
                        // parsed at the last keystroke.
                        texte.value = v.formatDecimal(2)
                    }
                }
            }
        ),
        align = TextAlign.End,
        actif = actif,
        libelle = libelle,
        compact = compact,
    )
}

/**
 * Champ d'heure au format « HH:mm », centré. La saisie passe par un masque ;
 * à la perte de focus, la valeur est normalisée si elle diffère.
 */
@Composable
fun VChampHeure(
    valeur: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    actif: Boolean = true,
    libelle: String? = null,
    compact: Boolean = false,
) {
    val focused = remember { mutableStateOf(false) }
    // A keystroke is dropped when heureMasquee returns null, so valeur stays as it was.
    VChamp(
        valeur = valeur,
        onValueChange = remember(onChange) {
            { saisie: String ->
                heureMasquee(saisie)?.let(onChange)
            }
        },
        modifier = modifier.onFocusChanged(
            remember(valeur, onChange) {
                { f: FocusState ->
                    when {
                        f.isFocused -> focused.value = true
                        else -> {
                            focused.value = false
                            // An empty field stays empty on blur.
                            if (valeur.isNotEmpty()) {
                                val fmt = heureMasquee(valeur)
                                // Zero-padding to five characters turns a four-character result
                                // such as "9:30" into "09:30".
                                val h = fmt?.take(5)?.padStart(5, '0') ?: "00:00"
                                // The update is sent only when the mask accepts the value and
                                // padding changed it.
                                if (fmt != null && h != valeur) onChange(h)
                            }
                        }
                    }
                }
            }
        ),
        align = TextAlign.Center,
        actif = actif,
        libelle = libelle,
        compact = compact,
    )
}
