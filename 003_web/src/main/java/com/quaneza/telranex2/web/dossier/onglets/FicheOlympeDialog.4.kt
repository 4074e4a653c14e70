/*
 * Builds a section card for a dossier tab dialog: one Pro.Ton colours the border, icon disc, icon
 * tint and header rule, and the caller's content sits under a header row. The caller's modifier
 * comes first, so any size or placement it sets wraps the clip, fill and padding.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.theme.Pro

// Card with a bordered, rounded column: a header row (icon, title and a thin
// rule) above the given content.
@Composable
private fun CarteSection(
    titre: String,
    icone: ImageVector,
    ton: Pro.Ton,
    modifier: Modifier,
    contenu: @Composable () -> Unit
) {
    // One shape shared by clip and border keeps the outline on the same 12dp corners as the fill.
    val forme = RoundedCornerShape(12.dp)
    // Clip comes before background so the fill stays inside the corners; padding comes last so the
    // 18dp inset sits inside the border.
    Column(
        modifier
            .clip(forme)
            .background(Pro.surface)
            .border(1.dp, ton.bordure, forme)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(Modifier.padding(bottom = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(30.dp).clip(CircleShape).background(ton.doux),
                contentAlignment = Alignment.Center
            ) {
                // A null content description leaves the icon unannounced to accessibility
                // services; the title names the section.
                Icon(icone, null, Modifier.size(17.dp), tint = ton.fort)
            }
            Spacer(Modifier.width(10.dp))
            Text(titre, color = Pro.texte, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(10.dp))
            // Weight 1f gives the rule whatever width the icon and title leave, and the circle
            // clip rounds its 2dp ends.
            Box(Modifier.weight(1f).height(2.dp).clip(CircleShape).background(ton.bordure))
        }
        // Spaced 12dp below the header by the column's arrangement.
        contenu()
    }
}
