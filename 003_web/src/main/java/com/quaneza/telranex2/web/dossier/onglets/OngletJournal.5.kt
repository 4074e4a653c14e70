/*
 * Renders the email pill for the dossier journal tab, picking a blue or violet tone from the
 * address's domain and sharing that tone between the pill's fill, border, initial circle and text.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.theme.Pro
import kotlin.text.first
import kotlin.text.lowercase
import kotlin.text.substringAfter

// Shows an email address as a small clickable pill: an initial in a coloured
// circle, then the address, which opens the mail client when tapped.
@Composable
private fun JetonEmail(adresse: String) {
    val interne = adresse.substringAfter('@').lowercase().endsWith("societe.example")
    // Internal addresses get the blue tone and all others the violet one; the three shades doux,
    // bordure and fort come from the same tone.
    val ton = if (interne) Pro.bleu else Pro.violet
    val liens = LocalUriHandler.current
    // The click wraps openUri in runCatching, so an exception from opening the mailto link, for
    // example when no mail client is available, is swallowed and the tap does nothing.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(ton.doux)
            .border(1.dp, ton.bordure, CircleShape)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable { runCatching { liens.openUri("mailto:$adresse") } }
            .padding(start = 4.dp, end = 10.dp, top = 3.dp, bottom = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(20.dp).clip(CircleShape).background(ton.fort),
            contentAlignment = Alignment.Center,
        ) {
            // The first character is uppercased, so "ana@…" shows "A".
            Text(
                adresse.first().uppercaseChar().toString(),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 12.sp,
            )
        }
        Spacer(Modifier.width(6.dp))
        // The address text uses the same strong shade as the initial circle.
        Text(adresse, color = ton.fort, fontSize = 12.sp, fontWeight = FontWeight.Medium, lineHeight = 14.sp)
    }
}
