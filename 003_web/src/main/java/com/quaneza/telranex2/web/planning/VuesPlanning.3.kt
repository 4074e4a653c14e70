/*
 * Draws a fixed-size timeline background by turning minutes since midnight into horizontal offsets
 * proportional to the given width. Every child box starts at the top-left of one outer box and is
 * moved there by its offset, so the children overlap rather than flow.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quaneza.telranex2.web.theme.Pro

// Draws the background frise of the planning: the shaded band, the hour separators and the
// marker for the current time. Minutes are counted from 7:00 over a 720-minute day.
@Composable
private fun FondFrise(largeur: Dp, hauteur: Dp, maintenant: Int?) {
    val totalMin = 720f
    Box(modifier = Modifier.width(largeur).height(hauteur)) {
        // The shaded band starts 300 minutes after 7:00 and lasts 90 minutes, so it covers 12:00
        // to 13:30. On a 720 dp width it sits at x = 300 dp and is 90 dp wide.
        Box(
            modifier = Modifier
                .offset(x = largeur * (300 / totalMin))
                .width(largeur * (90f / totalMin))
                .fillMaxHeight()
                .background(Pro.surface3.copy(alpha = 0.60f))
        )
        // For h = 8 the offset is (480-420)/720 = 1/12 of the width. The edges, 7:00 and 19:00,
        // get no line.
        for (h in 8..18) {
            Box(
                modifier = Modifier
                    .offset(x = largeur * (((h * 60) - 420) / totalMin))
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(Pro.bordure.copy(alpha = 0.6f))
            )
        }
        // The marker shows only for 07:00 to 19:00 (420 to 1140 minutes since midnight), and null
        // hides it. For example, 600 places it at a quarter of the width.
        if (maintenant != null && maintenant in 420..1140) {
            Box(
                modifier = Modifier
                    .offset(x = largeur * ((maintenant - 420) / totalMin))
                    .width(2.dp)
                    .fillMaxHeight()
                    .background(Pro.rouge.fort)
            )
        }
    }
}
