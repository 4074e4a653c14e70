/*
 * Renders one planning slot as a compact Compose card: a colour strip, then two single-line texts.
 * The colours come from teinte, and a tap anywhere on the card calls onOuvrir.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.CreneauPlanning

// Draws one planning slot as a clickable card with a colour band, its client, time,
// location, sector and technicians.
@Composable
fun PuceCreneau(
    c: CreneauPlanning,
    avecSecteur: Boolean = false,
    modifier: Modifier = Modifier,
    onOuvrir: () -> Unit,
) {
    // teinte is evaluated once per composition. Its fond colour fills the card and its bande
    // colour fills the left strip.
    val t = teinte(c)
    // clip comes before background and clickable, so the fill and the click ripple stay inside the
    // rounded corners.
    Row(
        modifier = modifier.clip(RoundedCornerShape(8.dp)).background(t.fond)
            .pointerHoverIcon(PointerIcon.Hand).clickable(onClick = onOuvrir),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The strip has a fixed 38dp height, so it does not stretch with the text column.
        Box(Modifier.width(4.dp).height(38.dp).background(t.bande))
        Column(Modifier.padding(horizontal = 7.dp, vertical = 3.dp)) {
            Text(
                c.client(), color = ENCRE, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Null entries are dropped, so a blank lieu leaves no empty separator. The technician
            // suffix is appended after the join; the time is always present, so the suffix never
            // starts the line. For example, 08:00, 09:30, lieu "Lyon" and two technicians give
            // "08:00–09:30 · Lyon · 2 tech.".
            val infos = listOfNotNull(
                "${c.heureDebut}–${c.heureFin}",
                c.lieu.takeIf { it.isNotBlank() },
                // Secteur SEULEMENT si avecSecteur.
                libelleSecteur(c.imputation).takeIf { avecSecteur && it.isNotBlank() },
            ).joinToString(" · ") +
                if (c.techniciens.isNotEmpty()) " · ${c.techniciens.size} tech." else ""
            // maxLines = 1 with an ellipsis keeps every card the same height, even with long
            // details.
            Text(
                infos, color = GRIS_CARTE, fontSize = 10.5.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
