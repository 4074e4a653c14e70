/*
 * Provides two private layout helpers for a form: Paire places two field slots either side by side
 * with weighted widths or stacked at full width, and ChampListe shows a dropdown field that
 * reports the chosen option by index. Each slot lambda receives the Modifier it must apply, so
 * sizing comes from Paire while the field itself stays in the caller. ChampListe keeps only its
 * open flag in local state; the caller owns the shown value and must update valeur from onChoix.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.components.CadreChamp

/**
 * Deux champs côte à côte si [duo] (le premier pondéré par [poidsA]), sinon l'un sous l'autre en
 * pleine largeur.
 */
@Composable
private fun Paire(
    duo: Boolean,
    a: @Composable (Modifier) -> Unit,
    b: @Composable (Modifier) -> Unit,
    poidsA: Float = 1f,
) {
    if (duo) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Width is split after the 12 dp gap: with poidsA = 2f, a gets two thirds and b one
            // third.
            a(Modifier.weight(poidsA))
            b(Modifier.weight(1f))
        }
    } else {
        // No spacing is added in stacked mode, so any vertical gap must come from the enclosing
        // layout.
        a(Modifier.fillMaxWidth())
        b(Modifier.fillMaxWidth())
    }
}

/**
 * Champ liste déroulante dans un [CadreChamp], avec un menu [DropdownMenu] ancré au champ.
 * [actif] à faux coupe le clic qui ouvre le menu.
 */
@Composable
private fun ChampListe(
    libelle: String,
    valeur: String,
    options: List<String>,
    actif: Boolean,
    modifier: Modifier,
    onChoix: (Int) -> Unit,
) {
    // The open flag is not reset when actif turns false; only the click that sets it is removed.
    var ouvert by remember { mutableStateOf(false) }
    // The caller's modifier, such as Paire's weight, sizes this Box, and the menu anchors to the
    // Box holding the field.
    Box(modifier = modifier) {
        CadreChamp(
            libelle,
            ouvert,
            modifier = Modifier
                .fillMaxWidth()
                .then(if (actif) Modifier.pointerHoverIcon(PointerIcon.Hand).clickable { ouvert = true } else Modifier),
            actif = actif,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(valeur, fontSize = 14.sp, fontWeight = FontWeight.Medium, color = al.texte, modifier = Modifier.weight(1f))
                Icon(Icons.Default.KeyboardArrowDown, null, Modifier.size(18.dp), tint = al.texteDoux)
            }
        }
        // Dismissing the menu closes it without calling onChoix, so the value stays unchanged.
        DropdownMenu(expanded = ouvert, onDismissRequest = { ouvert = false }) {
            // onChoix gets the option's position in options, not its text, and the menu is closed
            // before the callback runs; an empty list opens a menu with no items.
            options.forEachIndexed { index, option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = {
                        ouvert = false
                        onChoix(index)
                    },
                )
            }
        }
    }
}
