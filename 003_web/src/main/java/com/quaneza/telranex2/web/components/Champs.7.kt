/*
 * A two-state pill toggle in which a colored thumb slides between two labeled segments, animating
 * its offset and color whenever droiteActive changes. A tap only reports a side through onChange;
 * the caller owns the state and must pass the new value back before the thumb moves. With actif
 * false the control is dimmed and taps are ignored.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaneza.telranex2.web.theme.VColors

/**
 * Segment width defaults to 50.dp when both labels have at most four characters and to 74.dp
 * otherwise; "NON"/"OUI" gives 50.dp.
 */
@Composable
fun VInterrupteur(
    droiteActive: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    gauche: String = "NON",
    droite: String = "OUI",
    couleurGauche: Color = VColors.RougeVif,
    couleurDroite: Color = VColors.VertControle,
    actif: Boolean = true,
    largeurSegment: Dp = if (gauche.length <= 4 && droite.length <= 4) 50.dp else 74.dp,
) {
    // Largeur d'UN segment ; le rail = deux segments.
    val decalage by animateDpAsState(if (droiteActive) largeurSegment else 0.dp, spring(dampingRatio = 0.7f))
    // The color uses the default animation spec, while the offset above uses the damped spring.
    val couleur by animateColorAsState(if (droiteActive) couleurDroite else couleurGauche)
    // The total width is two segments plus 6.dp, which offsets the 3.dp padding on each side so
    // the segments fill the inner area exactly. For example, 50.dp segments give a 106.dp rail.
    Box(
        modifier
            .width(largeurSegment * 2 + 6.dp).height(32.dp).alpha(if (actif) 1f else 0.75f)
            .clip(CircleShape).background(VColors.Fond).border(1.dp, VColors.Bordure, CircleShape)
            .padding(3.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The thumb is drawn before the Row so the labels render on top of it.
        Box(Modifier.offset(x = decalage).width(largeurSegment).fillMaxHeight().clip(CircleShape).background(couleur))
        Row(Modifier.fillMaxSize()) {
            // Each label is paired with the droiteActive value it selects. Tapping the side that
            // is already selected still calls onChange with the same value.
            listOf(gauche to false, droite to true).forEach { (txt, cote) ->
                val sel = droiteActive == cote
                // Non cliquable si le toggle est inactif.
                Box(Modifier.width(largeurSegment).fillMaxHeight().clip(CircleShape).clickable(enabled = actif, onClick = { onChange(cote) }), contentAlignment = Alignment.Center) {
                    // The selected label is white over the thumb.
                    Text(txt, color = if (sel) Color.White else VColors.EncreDouce,
                        fontSize = 12.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium)
                }
            }
        }
    }
}
