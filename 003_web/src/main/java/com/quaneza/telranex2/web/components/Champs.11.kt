/*
 * Two stateless Compose helpers: a bold 15sp block title whose colour defaults to VColors.encre,
 * and a pill badge that derives its fill, border, text and optional icon colours from one colour.
 * Each helper applies the caller's Modifier before its own styling.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.theme.VColors

/**
 * The caller's modifier goes straight to the Text, so any spacing or alignment comes from the call
 * site.
 */
@Composable
fun TitreBloc(
    texte: String,
    modifier: Modifier = Modifier,
    couleur: Color = VColors.encre
) {
    Text(
        text = texte,
        color = couleur,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        modifier = modifier
    )
}

// ════════════════════════════════════════════════════════════════════════════════
// PUCE (badge arrondi)
// ════════════════════════════════════════════════════════════════════════════════

@Composable
fun Puce(
    texte: String,
    couleur: Color,
    modifier: Modifier = Modifier,
    icone: ImageVector? = null
) {
    // Order matters: clip precedes background so the fill is rounded, and padding comes last so it
    // sits inside the border. With one colour, the fill is drawn at 8% alpha and the outline at
    // 30%.
    Row(
        modifier = modifier
            .clip(androidx.compose.foundation.shape.CircleShape)
            .background(couleur.copy(alpha = 0.08f))
            .border(1.dp, couleur.copy(alpha = 0.3f), androidx.compose.foundation.shape.CircleShape)
            .padding(horizontal = 10.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no icon, the spacer is skipped too, so the text starts flush at the padding.
        if (icone != null) {
            // A null content description leaves the text to convey the badge's meaning.
            Icon(icone, null, Modifier.size(14.dp), tint = couleur)
            Spacer(Modifier.width(4.dp))
        }
        Text(texte, color = couleur, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
