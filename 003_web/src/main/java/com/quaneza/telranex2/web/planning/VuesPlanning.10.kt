/*
 * Lays out planning slots as a Compose table whose header and data rows share one set of column
 * weights. The caller passes the slots and a callback, and clicking a row hands that row's slot to
 * the callback. Cell text comes from the slot's own fields and from the helpers teinte, client,
 * entete, nature and libelleSecteur. The header sits outside the scrolling area, so it stays in
 * place while the rows scroll.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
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
import com.quaneza.telranex2.model.CreneauPlanning
import com.quaneza.telranex2.web.theme.Pro

// List view of planning slots: a header row of weighted columns, then one
// clickable row per slot, sorted, with alternating row shading.
@Composable
fun VueListe(creneaux: List<CreneauPlanning>, onOuvrir: (CreneauPlanning) -> Unit) {
    // The weights add up to exactly 1.0, and each data row repeats them in the same order;
    // changing one here without changing the matching cell below misaligns the columns.
    val colonnes = listOf("Horaire" to 0.09f, "Secteur" to 0.10f, "Dossier" to 0.11f, "Client" to 0.17f, "Lieu" to 0.12f, "Nature" to 0.15f, "Techniciens" to 0.20f, "" to 0.06f)
    Column(Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp)).background(Pro.surface).border(1.dp, Pro.bordure, RoundedCornerShape(12.dp))) {
        Row(Modifier.fillMaxWidth().background(Pro.surface3).padding(horizontal = 12.dp, vertical = 9.dp)) {
            colonnes.forEach { (t, p) -> Text(t, Modifier.weight(p), color = Pro.texte2, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        }
        // The scroll applies only to this inner column, so long lists scroll beneath a fixed
        // header.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // With an empty list the loop below draws nothing, so this message is the only
            // content.
            if (creneaux.isEmpty()) Text("Aucun créneau.", Modifier.padding(12.dp), color = Pro.discret, fontSize = 13.sp)
            // Sorting is by start time, then end time, then client; for example, two slots
            // starting at the same time show the one that ends first on top. The input list is
            // left unchanged.
            creneaux.sortedWith(compareBy({ it.heureDebut }, { it.heureFin }, { client(it) })).forEachIndexed { index, c ->
                val t = teinte(c)
                // The index comes from the sorted order, so the second, fourth and later
                // even-numbered rows get the 35% tint.
                Row(Modifier.fillMaxWidth().background(if (index % 2 == 1) Pro.surface3.copy(alpha = 0.35f) else Color.Transparent)
                    .pointerHoverIcon(PointerIcon.Hand).clickable { onOuvrir(c) }.padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Row(Modifier.weight(0.09f), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(9.dp).clip(CircleShape).background(t.bande))
                        Spacer(Modifier.width(6.dp))
                        Text("${c.heureDebut}–${c.heureFin}", color = Pro.texte, fontSize = 12.5.sp)
                    }
                    Text(libelleSecteur(c.imputation), Modifier.weight(0.10f), color = Pro.texte2, fontSize = 12.5.sp)
                    // A header such as "Dossier 123" shows as "123", and a blank result shows as a
                    // dash.
                    Text(entete(c).removePrefix("Dossier ").ifBlank { "—" }, Modifier.weight(0.11f), color = Pro.texte2, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(client(c), Modifier.weight(0.17f), color = Pro.texte, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(c.lieu, Modifier.weight(0.12f), color = Pro.texte2, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(nature(c), Modifier.weight(0.15f), color = Pro.texte2, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A slot with no technicians shows "Aucun" in strong red.
                    Text(c.techniciens.joinToString(", ").ifBlank { "Aucun" }, Modifier.weight(0.20f), color = if (c.techniciens.isEmpty()) Pro.rouge.fort else Pro.texte2, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // Importance 4 shows "PC" even without priseDeCote; 3 and 2 map to labels, and
                    // any other value leaves the cell empty.
                    Text(if (c.priseDeCote || c.importance == 4) "PC" else when (c.importance) {3 -> "Urgent"; 2 -> "Moyenne"; else -> ""}, Modifier.weight(0.06f), color = t.texte, fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                }
            }
        }
    }
}
