/*
 * Draws one clickable chip per journey in the shared trajets list and, after them, a button that
 * adds a reinforcement. Each chip's index gives its number, its colour and its label, and the chip
 * equal to courant is shown as the active one. A click on a chip hands its index to choisir,
 * which writes the choice into choisi. The close icon removes a reinforcement and then moves
 * choisi so it still points at a valid entry. The list, choisi and prochainId are shared
 * MutableState, so every change recomposes this row.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.data.api.COULEURS_TRAJETS
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.theme.Pro

/**
 * Pastilles des trajets : sélection d'un trajet, retrait d'un renfort et ajout d'un renfort
 * tant qu'il reste des couleurs de trajet disponibles.
 */
@Composable
internal fun FlowRowScope.ChipsTrajets(
    trajets: SnapshotStateList<Trajet>,
    courant: Trajet,
    prochainId: MutableState<Int>,
    choisi: MutableState<Int>,
) {
    // A chip is active when its journey equals courant, not when its index equals choisi, so the
    // highlight follows whatever journey the caller passes in.
    trajets.forEachIndexed { n, tr ->
        val actif = tr == courant
        // The end padding drops from 10 to 4 dp when n > 0 because the close icon that follows
        // adds its own spacing.
        Row(
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(if (actif) couleurTrajet(n) else Pro.surface3)
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable { choisir(n, choisi) }
                .padding(start = 10.dp, top = 6.dp, end = if (n > 0) 4.dp else 10.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Pastille numérotée aux couleurs du trajet.
            Box(
                Modifier
                    .size(16.dp)
                    .clip(CircleShape)
                    .background(if (actif) Color.White else couleurTrajet(n)),
                contentAlignment = Alignment.Center,
            ) {
                // Numbering is 1-based, so the index 0 journey shows "1".
                Text(
                    "${n + 1}",
                    color = if (actif) couleurTrajet(n) else Color.White,
                    fontSize = 9.5.sp,
                    fontWeight = FontWeight.Black,
                )
            }
            Spacer(Modifier.width(6.dp))
            Text(
                libelleTrajet(n, tr),
                color = if (actif) Color.White else Pro.texte2,
                fontSize = 12.5.sp,
                fontWeight = if (actif) FontWeight.Bold else FontWeight.Medium,
            )
            // Index 0 never gets a close icon, so the first journey can't be removed and the list
            // never becomes empty.
            if (n > 0) {
                Icon(
                    Icons.Outlined.Close, contentDescription = "Retirer ce renfort",
                    modifier = Modifier
                        .padding(start = 4.dp)
                        .size(16.dp)
                        .clip(CircleShape)
                        .clickable {
                            // The removal runs in the click callback, after composition, so the
                            // list doesn't change while forEachIndexed is walking it.
                            trajets.removeAt(n)
                            val c = choisi.value
                            // Selections after the removed chip shift down by one. Example:
                            // removing n=1 turns c=2 into 1, c=1 into 0, and leaves c=0 unchanged.
                            // Because index 0 remains, lastIndex is at least 0 and coerceIn always
                            // has a valid range.
                            choisi.value = (c - if (c >= n) 1 else 0).coerceIn(0, trajets.lastIndex)
                        },
                    tint = if (actif) Color.White else Pro.discret,
                )
            }
        }
    }
    // The add button is shown only while the list is shorter than COULEURS_TRAJETS, which caps the
    // number of journeys at the number of listed colours.
    if (trajets.size < COULEURS_TRAJETS.size) {
        VBouton("Renfort d'une autre agence", { ajouterTrajet(trajets, courant, prochainId, choisi) }, icone = Icons.Outlined.Add)
    }
}
