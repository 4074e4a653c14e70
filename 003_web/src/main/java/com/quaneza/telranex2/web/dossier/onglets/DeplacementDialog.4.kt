/*
 * Draws one line of an amounts breakdown: a fixed-width label, a one-line detail filling the
 * middle, and an amount at the right end, with a larger, heavier variant when gras is set.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.components.formatMonetaire
import com.quaneza.telranex2.web.theme.Pro

// One labelled row with a detail text and an amount; a missing amount shows a dash.
@Composable
internal fun Ligne(libelle: String, detail: String, montant: Double?, gras: Boolean = false) {
    // Vertical centring keeps the smaller detail text level with the label and the amount.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        // The fixed 170 dp width keeps labels lined up in a column when rows are stacked.
        Text(libelle, Modifier.width(170.dp), color = Pro.texte,
            fontSize = if (gras) 14.sp else 13.sp, fontWeight = if (gras) FontWeight.Bold else FontWeight.Medium)
        // Weight 1f gives the detail whatever width the label and amount leave, so a long detail
        // is cut to one line instead of pushing the amount out.
        Text(detail, Modifier.weight(1f), color = Pro.discret, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A null amount becomes the dash before formatMonetaire is reached, so it only ever
        // receives a real number.
        Text(montant?.let { formatMonetaire(it) } ?: "—", color = Pro.texte,
            fontSize = if (gras) 15.sp else 13.sp,
            fontWeight = if (gras) FontWeight.Black else FontWeight.SemiBold)
    }
}
