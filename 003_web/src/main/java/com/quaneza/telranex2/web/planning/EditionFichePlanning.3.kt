/*
 * Draws two stateless pieces of the planning edit screen from the Pro theme colors: a bold heading
 * led by a tinted icon, and a pill-shaped toggle. The pill's look comes only from the active flag
 * and color the caller passes. A click is only reported through onClick, so the caller must update
 * its own state for the pill to change.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.theme.Pro

// Excerpt of the planning edition screen's file: the title row with its icon,
// and the selectable badge ("pastille") with an optional check mark.
@Composable
private fun Titre(titre: String, icone: ImageVector) {
    Row(Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // A null content description marks the icon as decorative, since the text beside it
        // carries the meaning.
        Icon(icone, null, modifier = Modifier.size(17.dp), tint = Pro.primaire)
        Spacer(Modifier.width(6.dp))
        Text(titre, color = Pro.texte, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun Pastille(
    libelle: String, active: Boolean, couleur: Color,
    avecCoche: Boolean = false, onClick: () -> Unit,
) {
    // One shape is shared by clip and border, so the fill, click ripple and outline all follow the
    // same rounded corners.
    val forme = RoundedCornerShape(16.dp)
    Row(
        Modifier
            .clip(forme)
            .background(if (active) couleur else Pro.surface3)
            .border(1.dp, if (active) couleur else Pro.bordure, forme)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The check appears only when both flags are true. With avecCoche true but inactive, only
        // the label shows, so the pill widens when it becomes active.
        if (avecCoche && active) {
            Icon(Icons.Outlined.Check, null, modifier = Modifier.size(14.dp), tint = Color.White)
            Spacer(Modifier.width(4.dp))
        }
        Text(
            libelle,
            color = if (active) Color.White else Pro.texte2,
            fontSize = 12.5.sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
        )
    }
}
