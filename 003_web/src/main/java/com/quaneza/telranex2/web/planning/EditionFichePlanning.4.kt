/*
 * Provides two private helpers: a clickable toggle tile whose background, border, disc, icon and
 * label all follow a single actif flag, and a formatter that reorders dash-separated date parts
 * for display. The tile holds no state of its own, so it changes look only when its caller passes
 * a new actif value after onChange fires.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.theme.Pro

// Toggle tile: a rounded, bordered column with a coloured disc (check mark when active,
// the given icon otherwise) above the label; a click reports the inverted state.
@Composable
private fun Interrupteur(
    libelle: String,
    icone: ImageVector,
    actif: Boolean,
    couleur: Color,
    modifier: Modifier,
    onChange: (Boolean) -> Unit,
) {
    // The same shape goes to clip and to border, so the tinted fill and the 1.5 dp outline share
    // the 14 dp corners.
    val forme = RoundedCornerShape(14.dp)
    // Modifier order matters here: the caller's modifier wraps everything, clip comes before
    // background so the tint stays inside the corners, and clickable comes before padding so the
    // 10 dp vertical padding is part of the hit area.
    Column(
        modifier = modifier
            .clip(forme)
            .background(if (actif) couleur.copy(alpha = 0.14f) else Pro.surface3.copy(alpha = 0.5f))
            .border(1.5.dp, if (actif) couleur else Pro.bordure, forme)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable { onChange(!actif) }
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Alpha sits after background in the chain, so an inactive tile shows the disc at full
        // opacity with only the white icon dimmed to 70%.
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(if (actif) couleur else Pro.bordure)
                .alpha(if (actif) 1f else 0.7f),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (actif) Icons.Outlined.Check else icone,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.White,
            )
        }
        Spacer(Modifier.height(5.dp))
        Text(
            libelle,
            color = if (actif) Pro.texte else Pro.discret,
            fontSize = 12.5.sp,
            fontWeight = if (actif) FontWeight.Bold else FontWeight.Medium,
        )
    }
}

// Turns an ISO date (yyyy-MM-dd) into dd/MM/yyyy, or a dash when it doesn't have three parts.
private fun formatDateFr(iso: String): String {
    // Any three-part string is reordered without checking its parts, so "a-b-c" gives "c/b/a". An
    // empty string splits into one part and yields the dash.
    val p = iso.split("-")
    return if (p.size == 3) "${p[2]}/${p[1]}/${p[0]}" else "—"
}
