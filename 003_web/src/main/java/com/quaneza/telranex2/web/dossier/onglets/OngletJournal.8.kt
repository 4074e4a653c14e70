/*
 * Helpers for the dossier's journal tab that turn an event's data into visuals: a small rounded
 * label, a colour tone chosen from a numeric level, and an icon chosen from keywords in the
 * event's reason text. A tone from tonNiveau has the Pro.Ton type that Etiquette takes for its
 * colours.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material.icons.outlined.Handshake
import androidx.compose.material.icons.outlined.RequestQuote
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.theme.Pro

/** Pastille de texte arrondie, colorée selon le ton. */
@Composable
private fun Etiquette(texte: String, ton: Pro.Ton) {
    // Modifier order matters here: clipping before background rounds the fill, and padding last
    // puts the spacing inside the border.
    Text(
        texte,
        modifier = Modifier
            .clip(CircleShape)
            .background(ton.doux)
            .border(1.dp, ton.bordure, CircleShape)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = ton.fort,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Only 1 and 2 are special, so 0, negative or higher levels all fall back to blue.
 */
private fun tonNiveau(niveau: Int): Pro.Ton = when (niveau) {
    1 -> Pro.rouge
    2 -> Pro.ambre
    else -> Pro.bleu
}

/** Icône d'un événement du journal, déduite de son motif. */
private fun iconeMotif(motif: String): ImageVector {
    // Uppercasing makes the match case-insensitive, so "envoi du devis" becomes "ENVOI DU DEVIS".
    val m = motif.uppercase()
    // The first matching branch wins, so "ENVOI DU DEVIS" gets the send icon even though it also
    // contains "DEVIS".
    return when {
        "ENVOI" in m -> Icons.AutoMirrored.Outlined.Send
        "ATTACHEMENT" in m -> Icons.Outlined.Handshake
        "QUALIF" in m || "QUALITE" in m || "QUALITÉ" in m -> Icons.Outlined.Verified
        "DEVIS" in m -> Icons.Outlined.RequestQuote
        "NOTE DE CALCUL" in m -> Icons.Outlined.Calculate
        "BILAN" in m -> Icons.Outlined.FactCheck
        "ANNUL" in m -> Icons.Outlined.Cancel
        else -> Icons.Outlined.Event
    }
}
