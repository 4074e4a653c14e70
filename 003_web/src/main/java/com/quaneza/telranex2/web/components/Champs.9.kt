/*
 * Supplies small Compose pieces for field layouts: a fixed-width label, a row pairing that label
 * with caller content, and a rounded icon badge. LigneChamp places a Libelle before its content,
 * so rows sharing one label width line up as a column.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quaneza.telranex2.web.theme.VColors

/**
 * The caller's modifier comes before the fixed width, so the label always takes exactly that
 * width.
 */
@Composable
fun Libelle(texte: String, largeur: Dp, modifier: Modifier = Modifier, gras: Boolean = false, couleur: Color = VColors.encreDouce) {
    Text(
        text = texte,
        modifier = modifier.width(largeur),
        color = couleur,
        fontWeight = if (gras) FontWeight.Bold else FontWeight.Normal
    )
}

@Composable
fun LigneChamp(
    libelle: String,
    largeurLibelle: Dp = 160.dp,
    modifier: Modifier = Modifier,
    contenu: @Composable RowScope.() -> Unit
) {
    Row(
        modifier = modifier.padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Libelle(texte = libelle, largeur = largeurLibelle)
        // The content runs in RowScope after the label, so it can use weight to fill the remaining
        // width.
        contenu()
    }
}

/** Pastille d'icône, pleine ou en fond atténué de la couleur fournie. */
@Composable
fun Pastille(icone: ImageVector, couleur: Color, taille: Dp = 34.dp, plein: Boolean = false) {
    Box(
        modifier = Modifier
            .size(taille)
            .clip(RoundedCornerShape(taille / 4))
            .background(if (plein) couleur else couleur.copy(alpha = 0.09f)),
        contentAlignment = Alignment.Center
    ) {
        // The icon takes 55% of the badge, so 34dp gives 18.7dp. It has no content description, so
        // accessibility services announce nothing for it.
        Icon(
            icone, null, modifier = Modifier.size(taille * 0.55f),
            tint = if (plein) Color.White else couleur
        )
    }
}
