/*
 * Draws a rounded, bordered input frame with an optional small label set into its top border, for
 * the form fields of the web components. CadreChamp works out the border colour in order: an
 * explicit tint from the caller, then LocalBordureChamps, then VColors.bordure. On focus it
 * animates that colour to blue and thickens the border from 1.dp to 2.dp. The caller's content
 * goes in a panel-coloured inner box, and the label is drawn over it. Three composition locals let
 * a surrounding section tighten the fields, tint their borders or match the label background
 * without passing parameters down.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaneza.telranex2.web.theme.VColors

/**
 * Both clip and border use this one shape, so the panel background cannot show past the 6.dp
 * rounded border corners.
 */
private val ChampForme = RoundedCornerShape(6.dp)

/** Vrai quand les champs doivent être un peu moins hauts. */
val LocalChampsSerres: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/** Couleur de bordure imposée par le contexte, utilisée si l'appelant garde la bordure par défaut. */
val LocalBordureChamps: ProvidableCompositionLocal<Color?> = compositionLocalOf { null }

/** Couleur du fond de la section englobante, reprise derrière le libellé. */
val LocalFondSection: ProvidableCompositionLocal<Color?> = compositionLocalOf { null }

/**
 * Cadre d'un champ : bordure + fond panneau + libellé; focus = bordure bleue.
 */
@Composable
fun CadreChamp(libelle: String?,
                 focus: Boolean = false,
                 modifier: Modifier = Modifier,
                 hauteurMin: Dp = 36.dp,
                 alignement: Alignment = Alignment.CenterStart,
                 bordure: Color = VColors.bordure,
                 actif: Boolean = true,
                 remplir: Boolean = false,
                 compact: Boolean = false,
                 contenu: @Composable BoxScope.() -> Unit) {
    // La bordure de CadreChamp : on consulte le contexte LocalBordureChamps
    // si l'appelant n'a pas fourni une teinte explicite (≠ défaut).
    val bordureEffective = if (bordure == VColors.bordure) (LocalBordureChamps.current ?: bordure) else bordure
    // The fallback applies whenever bordure equals VColors.bordure, so a caller who passes that
    // exact colour explicitly still gets the context colour.
    val couleurBord by animateColorAsState(if (focus) VColors.bleu else bordureEffective)
    // When serre is on and compact is off, the minimum height drops by 4.dp and the vertical
    // padding by 2.dp. For example, a labelled field with hauteurMin 36.dp gets a minimum of 32.dp
    // and 7.dp padding instead of 9.dp. Compact mode keeps its fixed 3.dp vertical padding and its
    // full minimum height.
    val serre = LocalChampsSerres.current

    // `actif = false` atténue le champ par l'alpha du conteneur (0.8).
    // L'assombrissement est fixe, non animé.
    val outerModifier = modifier
        // Alpha du conteneur (atténue contenu + bordure/libellé)
        .alpha(if (actif) 1f else 0.8f)
        // remplir : le champ s'étire à la hauteur du conteneur parent. Ne change
        // rien par défaut (`remplir = false` garde la hauteur naturelle).
        .then(if (remplir) Modifier.fillMaxHeight() else Modifier)

    // The panel is composed before the label, so the label is drawn over the border. With a label,
    // the panel starts 8.dp lower. At the default font scale, 8.dp is half the label's 16.sp line
    // height, so the border runs through the label's middle. There the gradient's 0.5 stop changes
    // from the section colour to the panel colour.
    Box(modifier = outerModifier) {
        // Le fond est porté par le Modifier.background ci-dessous (couleur unie
        // panneau) ; le bleu focus vient de la bordure.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = if (libelle != null) 8.dp else 0.dp)
            .heightIn(min =
                // serré : contrôles un peu moins hauts, sauf en mode compact.
                if (serre && !compact) hauteurMin - 4.dp else hauteurMin)
            // remplir : la Box intérieure s'étire sur toute la hauteur.
            .then(if (remplir) Modifier.fillMaxHeight() else Modifier)
            .clip(ChampForme)
            .background(VColors.panneau)
            .border(if (focus) 2.dp else 1.dp, couleurBord, ChampForme)
            .padding(horizontal = if (compact) 8.dp else 12.dp,
                vertical = if (compact) 3.dp
                    else (if (libelle != null) 9.dp else 7.dp) - (if (serre) 2.dp else 0.dp)),
        contentAlignment = alignement) { contenu() }
        // Le libellé chevauche la bordure haute ; son fond est un DÉGRADÉ VERTICAL :
        // couleur du fond de section en haut, couleur panneau en bas.
        if (libelle != null) Text(
            text = libelle,
            modifier = Modifier
                .padding(start = 8.dp)
                .background(
                    brush = Brush.verticalGradient(
                        // Transition nette à mi-hauteur : 0.5f = centre du libellé,
                        // qui se superpose à la bordure.
                        colorStops = arrayOf(
                            0f to (LocalFondSection.current ?: VColors.panneau),
                            0.5f to (LocalFondSection.current ?: VColors.panneau),
                            0.5f to VColors.panneau,
                            1f to VColors.panneau
                        )
                    )
                )
                .padding(horizontal = 4.dp),
            color = if (focus) VColors.bleu else VColors.encreDouce,
            fontSize = 12.sp, fontWeight = if (focus) FontWeight.SemiBold else FontWeight.Normal,
            lineHeight = 16.sp, maxLines = 1)
    }
}
