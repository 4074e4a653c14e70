/*
 * One row of the ThOR tool list: identification, name and type, plus maker, serial number and
 * location when the list has the whole width, and the holder of an open loan.
 */
package com.quaneza.telranex2.web.outils

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.data.api.OutilThor
import com.quaneza.telranex2.web.theme.Pro

/** Ligne d'un outil ; [complet] ajoute fabricant, série et localisation (liste sans fiche ouverte). */
@Composable
internal fun LigneOutil(o: OutilThor, complet: Boolean, ouvert: Boolean, onClick: () -> Unit) {
    // The background marks the open tool's row. Because clickable comes before padding in the
    // modifier chain, the padded margin also takes clicks and shows the hand cursor.
    Row(
        Modifier.fillMaxWidth().background(if (ouvert) Pro.primaireDoux else Color.Transparent)
            .pointerHoverIcon(PointerIcon.Hand).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // weight(1f) gives this column all the width that the fixed-width columns and the holder
        // label leave over, so it is the part that narrows when the row is tight.
        Column(Modifier.weight(1f)) {
            Text(o.identification, color = Pro.texte, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // listOfNotNull drops a null name or type, so one value shows with no stray separator.
            // With both null the line is empty.
            Text(listOfNotNull(o.nom, o.type).joinToString(" · "), color = Pro.discret, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (complet) {
            // The fixed widths of 200 and 160 dp keep these columns aligned from row to row.
            // Longer text is clipped to one line with no ellipsis.
            Text(listOfNotNull(o.fabricant, o.numeroSerie).joinToString(" · "), Modifier.width(200.dp), color = Pro.texte2, fontSize = 12.sp, maxLines = 1)
            // orEmpty still draws the Text when localisation is null, so the 160 dp column stays
            // reserved and later rows do not shift.
            Text(o.localisation.orEmpty(), Modifier.width(160.dp), color = Pro.texte2, fontSize = 12.sp, maxLines = 1)
        }
        // This sits outside the complet check, so a tool on loan shows "Chez <holder>" in amber in
        // both the narrow and the full layout.
        o.detenteur?.let { Text("Chez $it", color = Pro.ambre.fort, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
    }
}
