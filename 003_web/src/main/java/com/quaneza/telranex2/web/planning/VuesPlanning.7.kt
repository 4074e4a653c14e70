/*
 * Draws a rounded summary chip for the planning screens: a bold value in the given colour, then a
 * smaller label in the theme's texte2 colour, on a faint tint of that colour.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.theme.Pro

// Pastille teintée : valeur mise en avant suivie de son libellé
@Composable
private fun Resume(valeur: String, libelle: String, couleur: Color) {
    // Clipping comes before background so the tint stays inside the rounded corners. copy(.10f)
    // keeps the colour at 10% alpha, and padding applied after background falls inside the tinted
    // area.
    Row(Modifier.clip(RoundedCornerShape(10.dp)).background(couleur.copy(.10f))
        .padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Drawn at full opacity in the same colour, so it stands out against the 10% tint.
        Text(valeur, color = couleur, fontSize = 18.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.width(6.dp)); Text(libelle, color = Pro.texte2, fontSize = 12.sp)
    }
}
