/*
 * Private Compose building blocks shared by the move dialog: formatted amounts in a row, a UTF-8
 * percent-encoder for URL text, bold section titles, clickable option chips and rounded summary
 * tiles. All colours come from the Pro theme, and each helper holds no state, so the caller
 * decides values and the active choice.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.components.formatMonetaire
import com.quaneza.telranex2.web.theme.Pro

@Composable
internal fun RowScope.Montant(v: Double?, poids: Float, gras: Boolean = false) {
    // A null amount shows an em dash, and poids sets its share of the row's width through weight.
    Text(
        v?.let { formatMonetaire(it) } ?: "—", color = Pro.texte, fontSize = 12.sp,
        fontWeight = if (gras) FontWeight.Bold else FontWeight.Normal, textAlign = TextAlign.End,
        modifier = Modifier.weight(poids))
}

// Percent-encodes the UTF-8 bytes, keeping ASCII letters, digits and "-_.~" as they are.
internal fun String.encodeUrl(): String = buildString {
    for (b in this@encodeUrl.encodeToByteArray()) {
        // Bytes are signed in Kotlin, so masking with 0xff turns -61 into 195 before the checks
        // below.
        val c = b.toInt() and 0xff
        // The c < 128 test stops Latin-1 letters such as 0xE9 from passing as letters, so "é"
        // (bytes C3 A9) becomes "%C3%A9"; padStart makes a newline "%0A" rather than "%A".
        if (c.toChar().isLetterOrDigit() && c < 128 || "-_.~".contains(c.toChar())) append(c.toChar())
        else append("%" + c.toString(16).uppercase().padStart(2, '0'))
    }
}

@Composable
internal fun Section(titre: String) {
    Text(titre, color = Pro.texte, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 6.dp))
}

@Composable
internal fun Choix(libelle: String, actif: Boolean, onClick: () -> Unit) {
    // When actif is true the chip shows white bold text on the primary colour; otherwise it is
    // muted on surface3.
    Text(
        libelle, color = if (actif) Color.White else Pro.texte2, fontSize = 12.5.sp,
        fontWeight = if (actif) FontWeight.Bold else FontWeight.Medium,
        modifier = Modifier.clip(RoundedCornerShape(8.dp))
            .background(if (actif) Pro.primaire else Pro.surface3)
            .pointerHoverIcon(PointerIcon.Hand).clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp)
    )
}

@Composable
internal fun Tuile(titre: String, valeur: String, modifier: Modifier) {
    // Clipping comes before background, so the fill takes the rounded corners.
    Column(modifier.clip(RoundedCornerShape(10.dp)).background(Pro.surface)
        .padding(horizontal = 10.dp, vertical = 8.dp)) {
        Text(titre, color = Pro.discret, fontSize = 11.sp)
        Text(valeur, color = Pro.texte, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
