/*
 * Renders one planning slot on a day timeline from 7 h to 19 h. The slot's start minute sets its
 * horizontal position and the given lane index sets its vertical one. Position and width are
 * fractions of the available width, and each bar leaves 3 dp free at the top and bottom of its
 * lane.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.CreneauPlanning

// Draws one planning slot as a positioned, clickable bar with its text, times and place.
@Composable
private fun BlocFrise(
    c: CreneauPlanning, largeur: Dp, ligne: Int, hauteurLigne: Dp,
    texte: String, onOuvrir: () -> Unit,
) {
    // Timeline span in minutes; dividing by this Float keeps the fractions below from being
    // truncated.
    val total = 720f // 7 h -> 19 h

    // Gives both the bar's fill colour and its stripe colour.
    val tp = teinte(c)
    // Start is counted from 420 min (7 h); e.g. 9:00 = 540 gives 120/720, so the bar starts a
    // sixth of the way across.
    val x = largeur * ((c.debutMin - 420) / total)
    // Duration on the same scale, minus a 3 dp gap; a 9:00–10:30 slot spans an eighth of the
    // width, and very short slots stay at least 24 dp wide.
    val w = (largeur * ((c.finMin - c.debutMin) / total) - 3.dp).coerceAtLeast(24.dp)

    // Un seul élément cliquable : le bloc entier. Le pointerIcon en donne le signal.
    Row(
        modifier = Modifier
            .offset(x, hauteurLigne * ligne + 3.dp)
            .width(w)
            .height(hauteurLigne - 6.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(tp.fond)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(onClick = onOuvrir),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .width(4.dp)
                .fillMaxHeight()
                .background(tp.bande),
        )
        Column(Modifier.padding(horizontal = 6.dp)) {
            // Caller's label, cut to one line with an ellipsis on narrow bars.
            Text(
                texte,
                fontSize = 12.sp,
                color = ENCRE,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Second line gives the time range and place in smaller grey text.
            Text(
                "${c.heureDebut}–${c.heureFin} · ${c.lieu}",
                fontSize = 10.5.sp,
                color = GRIS_CARTE,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
