/*
 * Draws a rounded, shadowed, bordered panel with an optional header row (Pastille icon, title,
 * trailing slot) that always stays visible, and a body that expands or collapses. The active flag
 * drives everything at once: it animates the border tint, mutes the icon and title colors, and
 * shows or hides the body.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaneza.telranex2.web.theme.VColors

/**
 * Section bordée avec titre optionnel + en-tête optionnel à droite.
 */
@Composable
fun VSection(
    modifier: Modifier = Modifier,
    titre: String? = null,
    icone: ImageVector? = null,
    accent: Color = VColors.Bleu,
    active: Boolean = true,
    entete: (@Composable RowScope.() -> Unit)? = null,
    fond: Color = VColors.Panneau,
    contenu: @Composable ColumnScope.() -> Unit,
) {
    // The border color animates instead of jumping when active changes, moving between the accent
    // at 40% alpha and the neutral Bordure color.
    val bord by animateColorAsState(
        if (active) accent.copy(alpha = 0.4f) else VColors.Bordure,
    )
    // One shape is shared by the shadow, clip and border, so all three follow the same 12dp
    // corners.
    val forme = RoundedCornerShape(12.dp)

    // The shadow comes before the clip so it is not cut off, and the background comes after it so
    // the fill keeps the rounded corners. The padding comes last so it insets only the content.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(1.dp, forme)
            .clip(forme)
            .background(fond)
            .border(1.dp, bord, forme)
            .padding(14.dp),
    ) {
        // The row is emitted only when at least one header part is given. With all three null, the
        // panel starts directly with the body.
        if (titre != null || entete != null || icone != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (icone != null) {
                    // An inactive section passes gray here instead of the accent.
                    Pastille(icone, couleur = if (active) accent else VColors.Gris)
                    Spacer(Modifier.width(12.dp))
                }
                if (titre != null) {
                    Text(
                        text = titre,
                        color = if (active) VColors.Encre else VColors.EncreDouce,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(end = 16.dp),
                    )
                }
                if (entete != null) entete()
            }
        }

        // When active is false, the body shrinks and fades out, then leaves composition, while the
        // header row above stays visible.
        AnimatedVisibility(
            visible = active,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut(),
        ) {
            contenu()
        }
    }
}
