/*
 * Draws a stateless labelled checkbox row whose caller owns the checked value: a tap only asks the
 * caller for the opposite value through onChange, and the box redraws from the coche it is given
 * next.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.quaneza.telranex2.web.theme.VColors

// Checkbox with a label; the box background animates between checked and unchecked colours.
@Composable
fun VCase(
    coche: Boolean,
    onChange: (Boolean) -> Unit,
    libelle: String,
    modifier: Modifier = Modifier,
    couleurLibelle: Color = VColors.encre,
    actif: Boolean = true,
) {
    // Animates toward the new target whenever coche changes, so the fill fades between panneau and
    // bleu instead of jumping.
    val fond by animateColorAsState(if (coche) VColors.bleu else VColors.panneau)
    // The whole row is the tap target; when actif is false it is dimmed to 0.75 alpha and clicks
    // are disabled, so onChange never fires. The remembered lambda is rebuilt when coche or
    // onChange changes, so coche=true always sends onChange(false).
    Row(
        modifier
            .alpha(if (actif) 1f else 0.75f)
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = actif, onClick = remember(coche, onChange) { { onChange(!coche) } })
            .padding(horizontal = 4.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val taille = 20.dp
        // One shape shared by clip and border keeps the outline on the same rounded corners.
        val forme = RoundedCornerShape(6.dp)
        // When checked, the border matches the bleu fill so the box looks solid; unchecked shows a
        // bordure outline over panneau.
        Box(
            modifier = Modifier
                .size(taille)
                .clip(forme)
                .background(fond)
                .border(1.dp, if (coche) VColors.bleu else VColors.bordure, forme),
            contentAlignment = Alignment.Center,
        ) {
            // A 14dp icon centred in the 20dp box leaves 3dp on each side.
            if (coche) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = Color.White,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // The label is dimmed only through the row's alpha.
        Text(libelle, color = couleurLibelle)
    }
}
