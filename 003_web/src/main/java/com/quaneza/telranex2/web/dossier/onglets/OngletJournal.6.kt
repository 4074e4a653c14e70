/*
 * Draws a compact labelled value for the journal tab; since Info is private, only this file can
 * call it.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.theme.Pro

// Info composable: an icon, a gap and a column with a muted label above a
// bold value.
@Composable
private fun Info(icone: ImageVector, libelle: String, valeur: String) {
    // Vertical centring keeps the 16dp icon level with the middle of the two text lines.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A null content description makes accessibility services skip the icon, so the label text
        // carries the meaning.
        Icon(icone, null, tint = Pro.discret, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(libelle, color = Pro.discret, fontSize = 11.sp)
            // The main text colour and a size 2sp larger make the value stand out from the muted
            // label.
            Text(valeur, color = Pro.texte, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
