/*
 * Draws the menu bar's round avatar button with the user's initials, a fill colour that depends on
 * update availability, hover and open state, an optional status dot, and a dropdown menu. One
 * state value, ouvert, ties the parts together. Clicking the avatar toggles it, the dropdown uses
 * it as its expanded flag and clears it on dismiss, and MenuAvatar receives the same MutableState,
 * so it can read or change whether the menu is open.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaneza.atelierpresto.EtatMiseAJour
import com.quaneza.atelierpresto.MisesAJour
import com.quaneza.atelierpresto.StatutGmail
import com.quaneza.telranex2.web.theme.Pro

// This file holds part of the BarreMenu top-level declarations: the avatar block of the menu bar,
// with its initials, hover and highlight state, optional mail badge and dropdown.
// Members used here but declared in other parts of the file:
//   private fun HaloNouvelleVersion()
//   private fun rotationLettres(): Float
//   private fun ColumnScope.MenuAvatar(utilisateur: String, misesAJour: MisesAJour?, ouvert: MutableState<Boolean>)
@Composable
private fun AvatarParametres(utilisateur: String, misesAJour: MisesAJour?, pastilleGmail: Boolean = false) {
    // Kept across recompositions with remember. It starts false, so the menu is closed on first
    // display.
    val ouvert = remember { mutableStateOf(false) }
    // The same source is passed to hoverable and to clickable. Hover events therefore reach the
    // place where collectIsHoveredAsState reads them, and the click adds no ripple because
    // indication is null.
    val survol = remember { MutableInteractionSource() }
    // True while the pointer is over the avatar circle. A change triggers recomposition, which
    // picks the hover colour.
    val dessus by survol.collectIsHoveredAsState()
    PropositionGmail()
    // Splits on single spaces and drops blank pieces, which absorbs repeated spaces, then keeps
    // the first two words. For example "jean  paul dupont" gives "JP". A blank name gives an empty
    // string, which the Text below shows as "?".
    val initiales = utilisateur.split(" ").filter { it.isNotBlank() }.take(2)
        .joinToString("") { it.first().uppercase() }
    // A null misesAJour makes the is test false, so no halo or rotation appears.
    val nouvelle = misesAJour?.etat is EtatMiseAJour.Disponible
    Box {
        // The halo is emitted before the circle, so it is drawn behind it. This Box also gives the
        // badge a corner to align to.
        Box(contentAlignment = Alignment.Center) {
            // Nouvelle version disponible : halo derrière l'avatar, lettres en rotation.
            if (nouvelle) HaloNouvelleVersion()
            // Without a new version the angle stays 0, so the letters are upright.
            val rotation = if (nouvelle) rotationLettres() else 0f
            // Fond ambre si une version est disponible, plus soutenu au survol ou menu ouvert.
            Box(
                modifier = Modifier.size(34.dp)
                    .clip(RoundedCornerShape(50))
                    .background(
                        if (nouvelle) Pro.ambre.fort
                        else if (dessus || ouvert.value) Pro.primaireSurvol
                        else Pro.primaire
                    )
                    .hoverable(survol)
                    .pointerHoverIcon(PointerIcon.Hand).clickable(
                    interactionSource = survol,
                    indication = null
                ) { ouvert.value = !ouvert.value },
                contentAlignment = Alignment.Center
            ) {
                // The rotation is applied in graphicsLayer, so only the drawn letters turn; the
                // layout and the circle stay put.
                Text(
                    initiales.ifEmpty { "?" },
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.graphicsLayer { rotationZ = rotation }
                )
            }
            // Pastille : verte si Gmail est autorisé, rouge sinon.
            if (pastilleGmail) {
                // The 11dp circle is filled with the surface colour, then inset by 2dp and clipped
                // again. The status colour is therefore a 7dp dot inside a surface-coloured ring,
                // and the 2dp offset pushes it slightly past the avatar's corner.
                Box(
                    Modifier.align(Alignment.BottomEnd).offset(x = 2.dp, y = 2.dp)
                        .size(11.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Pro.surface)
                        .padding(2.dp)
                        .clip(RoundedCornerShape(50))
                        .background(if (StatutGmail.autorise) Pro.vert.fort else Pro.rouge.fort)
                )
            }
        }
        // Anchored to the outer Box, it opens 8dp below the avatar and shows only while ouvert is
        // true.
        DropdownMenu(
            expanded = ouvert.value,
            onDismissRequest = { ouvert.value = false },
            offset = DpOffset(0.dp, 8.dp),
            shape = RoundedCornerShape(12.dp),
            containerColor = Pro.surface,
            border = BorderStroke(1.dp, Pro.bordure)
        ) {
            MenuAvatar(utilisateur, misesAJour, ouvert)
        }
    }
}
