/*
 * Draws one selectable theme option whose look comes from two inputs: whether Apparence.choix
 * equals this option, and whether the pointer is over it. One interaction source feeds both hover
 * tracking and clicks, and a click hands the option to Apparence.choisir.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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
import com.quaneza.telranex2.web.theme.Apparence
import com.quaneza.telranex2.web.theme.ChoixTheme
import com.quaneza.telranex2.web.theme.Pro

// Clickable theme option: an icon above its label, framed when selected and tinted on hover.
@Composable
private fun OptionTheme(choix: ChoixTheme, icone: ImageVector, modifier: Modifier) {
    val choisi = Apparence.choix == choix
    val source = remember { MutableInteractionSource() }
    val dessus by source.collectIsHoveredAsState()
    val forme = RoundedCornerShape(8.dp)
    // Keyed on choix, so the same lambda is reused across recompositions until the option itself
    // changes.
    val onClick = remember(choix) { { Apparence.choisir(choix) } }
    // Selection takes priority over hover: an option that is both selected and hovered still gets
    // Pro.primaire.
    val texte = when {
        choisi -> Pro.primaire
        dessus -> Pro.texte2
        else -> Pro.discret
    }
    // Clip comes before background so the fill follows the rounded shape. The border is always
    // 1.dp and only turns transparent when the option is not selected, so the size stays the same
    // when the selection changes. With indication set to null there is no ripple, so the colour
    // change is the only press or hover feedback.
    Column(
        modifier
            .clip(forme)
            .background(if (choisi) Pro.surface else Color.Transparent)
            .border(1.dp, if (choisi) Pro.bordure else Color.Transparent, forme)
            .hoverable(source)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // There is no content description because the label below names the option. The icon and
        // the label share the texte colour.
        Icon(icone, null, Modifier.size(18.dp), tint = texte)
        Spacer(Modifier.height(3.dp))
        Text(
            choix.libelle, color = texte, fontSize = 12.sp,
            fontWeight = if (choisi) FontWeight.SemiBold else FontWeight.Medium
        )
    }
}
