/*
 * Renders a segmented toggle for picking a planning display mode, with one pill per ModePlanning
 * entry and the entry equal to mode highlighted. No selection state is kept here: a click only
 * reports the entry through onChoix, so the caller must store it and pass it back as mode for the
 * highlight to move.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.theme.Pro

/**
 * Values count minutes since midnight: 7 × 60 = 420 here, and 19 × 60 = 1140 below.
 */
private const val OUVERTURE = 420   // 07h00
private const val FERMETURE = 1140  // 19h00

@Composable
fun ChoixMode(mode: ModePlanning, onChoix: (ModePlanning) -> Unit) {
    Row(
        Modifier
            .clip(RoundedCornerShape(10.dp)).background(Pro.surface3).padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Declaration order of the enum sets the left-to-right order of the pills, and every new
        // constant gets a pill automatically.
        ModePlanning.entries.forEach { m ->
            val actif = m == mode
            // Clip comes before background so the highlight has rounded corners, and clickable
            // comes before padding so the padded area also responds to clicks.
            Row(
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (actif) Pro.primaire else Color.Transparent)
                    .pointerHoverIcon(PointerIcon.Hand)
                    .clickable { onChoix(m) }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The content description is null because the label beside the icon already names
                // the mode.
                Icon(m.icone, null, Modifier.size(15.dp), tint = if (actif) Color.White else Pro.texte2)
                Spacer(Modifier.width(5.dp))
                Text(
                    m.libelle,
                    color = if (actif) Color.White else Pro.texte2,
                    fontSize = 12.5.sp,
                    fontWeight = if (actif) FontWeight.Bold else FontWeight.Medium,
                )
            }
        }
    }
}
