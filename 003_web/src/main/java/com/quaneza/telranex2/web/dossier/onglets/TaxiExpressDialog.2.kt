/*
 * Holds two private display helpers: one turns a percentage into short text, and the other lays
 * out a label and value on one row, so that a percentage can be formatted and then shown through
 * the row.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.components.formatDecimal
import com.quaneza.telranex2.web.theme.Pro

// ══════════════════════════════════════════════════════════════════════════════
// HELPERS
// ══════════════════════════════════════════════════════════════════════════════

/** Formate un pourcentage en retirant les zéros decimaux inutiles. */
internal fun formatPourcent(v: Double): String {
    val s = formatDecimal(v, 2)
    // Zeros go first, then the comma, so "12,50" becomes "12,5" and "12,00" becomes "12".
    return s.trimEnd('0').trimEnd(',')
}

/**
 * Shows one label/value row at full width, with the two texts vertically centred on each other.
 */
@Composable
internal fun LigneGeodis(libelle: String, valeur: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the label all the spare width, which pushes the value to the right edge.
        Text(libelle, fontSize = 12.5.sp, color = Pro.texte2, modifier = Modifier.weight(1f))
        Text(valeur, fontSize = 13.sp, color = Pro.texte, fontWeight = FontWeight.SemiBold)
    }
}
