/*
 * Renders one tile of the navigation rail for a Module: a 34dp icon square above a short label,
 * plus a left accent bar when the tile is active. One MutableInteractionSource feeds both
 * hoverable and clickable. The hover state it reports picks the colours in three when blocks, and
 * active always wins over hover. A click calls onClick with no ripple, since indication is null.
 * Accessibility sees the whole tile as a single button named by the short label.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.theme.Pro

/**
 * Tuile de destination : icône carrée + libellé court en dessous, verticale.
 *
 * - Actif    : fond [Pro.degradeMarque], icône blanche, libellé primaire en gras
 *              + barre verticale [Pro.primaire] à gauche.
 * - Survol   : fond [Pro.primaireDoux], icône primaire, contour primaire atténué.
 * - Repos    : carré sur [Pro.surface3], icône et libellé [Pro.texte2].
 *
 * Le libellé se replie sur 2 lignes au plus (TextOverflow.Ellipsis).
 *
 * @param m        le module représenté (icône + libellé).
 * @param actif    vrai si ce module est le module courant.
 * @param onClick  action de navigation au clic.
 */
@Composable
private fun TuileModule(m: Module, actif: Boolean, onClick: () -> Unit) {
    // remember keeps the same source across recompositions, so the hover state is not lost each
    // time the tile redraws.
    val survol = remember { MutableInteractionSource() }
    // Reading this delegated State here means that entering or leaving the tile recomposes it, and
    // the square, the icon tint and the label colour change together.
    val dessus by survol.collectIsHoveredAsState()
    // One shape value serves both clip and the hover border, so the border follows the same 10dp
    // corners as the clipped background.
    val formeTuile = RoundedCornerShape(10.dp)

    // La tuile occupe toute la largeur du rail ; son contenu est centré en colonne.
    Box(
        Modifier
            .fillMaxWidth()
            .hoverable(survol)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(interactionSource = survol, indication = null, onClick = onClick)
            .semantics {
                // The Icon below passes a null description, so this short label is the tile's only
                // accessible name.
                contentDescription = m.court
                role = Role.Button
            }
    ) {
        // Barre verticale à gauche quand le module est actif.
        if (actif) {
            // Drawn before the Column, so the bar lies beneath it. Its 34dp height matches the
            // icon square, and only its right corners are rounded so it sits flush against the
            // left edge.
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .width(4.dp)
                    .height(34.dp)
                    .clip(RoundedCornerShape(topEnd = 4.dp, bottomEnd = 4.dp))
                    .background(Pro.primaire)
            )
        }

        // Colonne icône-au-dessus-libellé, centrée.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 3.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Carré d'icône 34dp aux coins arrondis.
            Box(
                Modifier
                    .size(34.dp)
                    .clip(formeTuile)
                    .then(
                        when {
                            // The order of the branches matters: with actif=true and dessus=true
                            // the first branch matches, so an active tile under the pointer keeps
                            // the gradient and gets no border.
                            actif -> Modifier.background(Pro.degradeMarque)
                            // The border uses the primary colour at 0.35 alpha so it stays fainter
                            // than the active accent bar.
                            dessus -> Modifier
                                .background(Pro.primaireDoux)
                                .border(1.dp, Pro.primaire.copy(alpha = 0.35f), formeTuile)
                            else -> Modifier.background(Pro.surface3)
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                // A 19dp glyph centred in the 34dp square leaves 7.5dp on every side.
                Icon(
                    m.icone, null,
                    modifier = Modifier.size(19.dp),
                    tint = when {
                        // White keeps the icon readable over the brand gradient, which is only
                        // used when the tile is active.
                        actif -> Color.White
                        dessus -> Pro.primaire
                        else -> Pro.texte2
                    }
                )
            }
            // A 2dp gap keeps the label close to the square, so up to two lines of 11.5sp fit in a
            // narrow rail.
            Spacer(Modifier.height(2.dp))
            // Libellé court (2 lignes max, repli Ellipsis) : primaire si actif ou survolé, sinon texte2 ; gras à l'actif.
            Text(
                m.court,
                color = when {
                    // The active and hovered states share the primary colour here, so only the
                    // bold weight below tells them apart in the label.
                    actif -> Pro.primaire
                    dessus -> Pro.primaire
                    else -> Pro.texte2
                },
                fontSize = 10.5.sp,
                fontWeight = if (actif) FontWeight.Bold else FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = 11.5.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}
