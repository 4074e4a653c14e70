/*
 * Draws one pill per technician of a planning slot inside a flow row, which wraps the pills across
 * lines. Each pill shows initials taken from the name in a circle coloured with the given tint's
 * bande colour, followed by the full name.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.CreneauPlanning

// Pastilles des techniciens d'un créneau : initiales dans un rond teinté, puis le nom.
@Composable
private fun FlowRowScope.CarteTechniciens(c: CreneauPlanning, t: Teinte) {
    // Pills follow the order of the slot's technician list, and an empty list draws nothing.
    c.techniciens.forEach { tech ->
        Row(
            modifier = Modifier.clip(RoundedCornerShape(12.dp))
                .background(Color.White.copy(alpha = 0.8f))
                .padding(start = 2.dp, end = 8.dp, top = 2.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val p = tech.split(' ')
            // Uses the second word's first letter, then the first word's, so "Dupont Marie" gives
            // "MD". A one-word name gives a single letter. split always returns at least one
            // element, so first() cannot throw.
            val initiales = ((p.getOrNull(1)?.take(1) ?: "") + p.first().take(1)).uppercase()
            Box(
                modifier = Modifier.size(18.dp).clip(CircleShape).background(t.bande),
                contentAlignment = Alignment.Center,
            ) { Text(initiales, color = Color.White, fontSize = 8.5.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.width(4.dp))
            // Limited to one line and ellipsized so a long name cannot stretch the pill past its
            // row.
            Text(
                tech,
                color = ENCRE,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
