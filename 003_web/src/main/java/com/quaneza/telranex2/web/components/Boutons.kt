/*
 * Provides three clickable Compose controls that share one pattern: a text-and-icon button, a
 * square icon-only button, and a tile with an icon above a short label. Each control remembers a
 * MutableInteractionSource, reads hover state from it, and derives its background, and for the
 * tile its scale, from that state and from its filled or selected flags. Order matters in each
 * modifier chain. Shadow comes before clip so it follows the rounded shape, clip comes before
 * background so the fill is rounded, and hoverable is given the same source that the hover state
 * is read from.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaneza.telranex2.web.theme.VColors

@Composable
internal fun VBouton(
    texte: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icone: ImageVector? = null,
    couleur: Color = VColors.bleu,
    couleurTexte: Color = couleur,
    actif: Boolean = true,
    /** Bouton principal (CTA) : fond plein, texte blanc. */
    plein: Boolean = false,
) {
    // The source is remembered so one instance survives recomposition. hoverable below feeds it
    // and collectIsHoveredAsState reads it, so both must use this same object.
    val source = remember { MutableInteractionSource() }
    val survole by source.collectIsHoveredAsState()
    // The background animates between three states, and plein takes priority over hover, so a
    // filled button shows no hover change. For example, with plein false and survole true, the
    // background is couleur at alpha 0.14.
    val fond by animateColorAsState(
        when {
            plein -> couleur
            survole -> couleur.copy(alpha = 0.14f)
            else -> couleur.copy(alpha = 0.08f)
        },
    )
    // The ink is white on a filled button. If couleurTexte is either ink shade, couleur replaces
    // it so the label matches the tint; otherwise couleurTexte is used as given. Because
    // couleurTexte defaults to couleur, the default ink is couleur.
    val encre = if (plein) Color.White
        else if (couleurTexte == VColors.encre || couleurTexte == VColors.encreDouce) couleur
        else couleurTexte
    // When actif is false, only clickable is disabled. hoverable still runs, so a disabled button
    // keeps its hover background.
    Row(
        modifier = modifier
            .height(36.dp)
            .then(
                if (plein) Modifier
                    // Léger relief.
                    .shadow(1.dp, RoundedCornerShape(8.dp))
                else Modifier,
            )
            .clip(RoundedCornerShape(8.dp))
            .background(fond)
            .hoverable(source)
            .clickable(enabled = actif, onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spacer is added only when both an icon and text are present, so an icon-only button
        // stays centred with no trailing gap.
        if (icone != null) {
            Icon(icone, contentDescription = null, modifier = Modifier.size(17.dp), tint = encre)
            if (texte.isNotEmpty()) Spacer(Modifier.width(8.dp))
        }
        if (texte.isNotEmpty()) {
            // A disabled button greys only the text with encreDouce; the icon keeps the encre
            // tint.
            Text(
                texte,
                color = if (actif) encre else VColors.encreDouce,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** Bouton carré à icône seule. */
@Composable
internal fun VBoutonIcone(
    icone: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    couleur: Color = VColors.bleu,
    bordure: Color = couleur,
    taille: Int = 32,
    description: String? = null,
) {
    val source = remember { MutableInteractionSource() }
    val survole by source.collectIsHoveredAsState()
    // If couleur is one of the ink shades, bordure replaces it for both the background and the
    // icon tint. bordure defaults to couleur, so by default the ink colour is kept.
    val teinte = if (couleur == VColors.encre || couleur == VColors.encreDouce) bordure else couleur
    // The square is taille dp on each side. The hover background jumps from alpha 0.10 to 0.20
    // without animation, unlike the other two controls.
    Box(
        modifier = modifier
            .size(taille.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(teinte.copy(alpha = if (survole) 0.20f else 0.10f))
            .hoverable(source)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon scales with the box: the default taille of 32 gives an icon of 32 × 0.58 =
        // 18.56 dp.
        Icon(
            icone,
            contentDescription = description,
            modifier = Modifier.size((taille * 0.58).dp),
            tint = teinte,
        )
    }
}

/**
 * Tuile à icône : icône au-dessus, libellé court dessous (sur deux lignes au plus, centré).
 * Fond légèrement teinté si [selectionne], sinon fond transparent qui passe à [VColors.fond]
 * au survol.
 *
 * [plein] = fond plein + icône et texte blancs, avec une ombre.
 */
@Composable
internal fun TuileIcone(
    libelle: String,
    icone: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    accent: Color = VColors.bleu,
    selectionne: Boolean = false,
    plein: Boolean = false,
) {
    val source = remember { MutableInteractionSource() }
    val survole by source.collectIsHoveredAsState()
    // Légère mise à l'échelle au survol.
    val echelle by animateFloatAsState(if (survole) 1.03f else 1f)
    // The priority is plein, then selectionne, then hover, then transparent. A selected or filled
    // tile therefore keeps its colour on hover and shows only the scale change.
    val fond by animateColorAsState(
        when {
            plein -> accent
            selectionne -> accent.copy(alpha = 0.08f)
            survole -> VColors.fond
            else -> Color.Transparent
        },
    )
    // scale comes first in the chain, so the shadow, clip and background all grow together by 3%
    // on hover. fillMaxWidth makes the tile span the width it is given.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .scale(echelle)
            .then(
                // Léger relief pour la variante pleine.
                if (plein) Modifier.shadow(1.dp, RoundedCornerShape(12.dp))
                else Modifier,
            )
            .clip(RoundedCornerShape(12.dp))
            .background(fond)
            .hoverable(source)
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (plein) {
            // Variante pleine : icône nue (sans pastille) en blanc.
            Icon(icone, contentDescription = null, modifier = Modifier.size(24.dp), tint = Color.White)
        } else {
            // Non-filled tiles draw the icon through Pastille at 36 dp and pass the selected flag
            // on to it.
            Pastille(icone, accent, 36.dp, selectionne)
        }
        Spacer(Modifier.height(5.dp))
        // The label is white when the tile is filled, accent when it is selected, and encreDouce
        // otherwise. It is bold in either of the first two cases.
        Text(
            text = libelle,
            color = if (plein) Color.White else if (selectionne) accent else VColors.encreDouce,
            fontSize = 11.sp,
            fontWeight = if (selectionne || plein) FontWeight.Bold else FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 13.sp,
            // Deux lignes maximum
            maxLines = 2,
        )
    }
}
