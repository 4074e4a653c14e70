/*
 * Shows each team member of a planning sheet as a rounded chip with an initials badge, the full
 * name and a close button. The list lives in the caller's MutableState: the chips only read it,
 * and the close button writes a filtered copy back, so Compose recomposes the row without that
 * member.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.SalariePlanning
import com.quaneza.telranex2.web.theme.Pro

// Draws the chips of the team members in a flow row; each chip can remove its member.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.EditionFicheEquipeChips(equipe: MutableState<List<Pair<Long, SalariePlanning>>>) {
    // The Long in each pair is ignored here, and chips appear in list order.
    for ((_, s) in equipe.value) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(Pro.primaireDoux)
                .padding(start = 4.dp, end = 4.dp, top = 3.dp, bottom = 3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.size(26.dp)
                    .clip(CircleShape).background(Pro.primaire),
                contentAlignment = Alignment.Center
            ) {
                // Initials take the first character of prenom and of the trimmed nom, then
                // uppercase them. For example, "jean" and " dupont" give "JD". An empty name part
                // adds nothing.
                Text(
                    "${s.prenom.take(1)}${s.nom.trim().take(1)}".uppercase(),
                    color = Color.White,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.width(6.dp))
            Text(
                s.nomComplet.trim(),
                color = Pro.texte,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The lambda is remembered per state and member, so the same instance is kept across
            // recompositions. It removes every entry whose idSalarie matches, duplicates included.
            // Assigning equipe.value is what makes the chip disappear.
            val remove = remember(equipe, s) {
                { equipe.value = equipe.value.filterNot { it.second.idSalarie == s.idSalarie } }
            }
            // A 22 dp circular hit area with a hand cursor on hover, set slightly apart from the
            // name.
            Box(
                modifier = Modifier
                    .padding(start = 4.dp)
                    .size(22.dp)
                    .clip(CircleShape)
                    .pointerHoverIcon(PointerIcon.Hand)
                    .clickable(onClick = remove),
                contentAlignment = Alignment.Center
            ) {
                // The content description names the member, so screen readers can tell the close
                // buttons apart.
                Icon(
                    Icons.Outlined.Close, "Retirer ${s.nomComplet}",
                    modifier = Modifier.size(14.dp), tint = Pro.texte2
                )
            }
        }
    }
}
