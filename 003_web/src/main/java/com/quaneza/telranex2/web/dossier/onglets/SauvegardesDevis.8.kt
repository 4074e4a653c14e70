/*
 * Renders a read-only preview of a Devis as a table: a coloured header band, one row per quote
 * line, then a right-aligned totals row. The header labels and every line use the same five column
 * weights, so the labels sit above their figures. Amounts go through formatMonetaire and
 * quantities through formatDecimal. The totals row changes its label and colour depending on
 * whether a positive global discount is set.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.web.components.formatDecimal
import com.quaneza.telranex2.web.components.formatMonetaire
import com.quaneza.telranex2.web.theme.Pro

// Draws the quote preview body: the column header row,
// one row per quote line with a separator, and the totals row.
@Composable
internal fun apercuDevisContenu(d: Devis) {
    // Clipping comes before the background so the colour follows the rounded corners, and the
    // padding comes after it so the text sits inside the band.
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(Pro.indigo.fort)
            .padding(horizontal = 8.dp, vertical = 5.dp)
    ) {
        // Each pair is a label and its weight, and these weights must match those in the line rows
        // below. They add up to 7.4, so the designation takes 3.4/7.4, about 46 % of the width.
        listOf(
            "Désignation" to 3.4f,
            "MO / FO" to 0.8f,
            "Qté" to 0.8f,
            "Prix de vente" to 1.2f,
            "Total HT" to 1.2f
        ).forEachIndexed { i, (t, w) ->
            // First column is left-aligned, the figures are right-aligned
            Text(
                t, Modifier.weight(w), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                textAlign = if (i == 0) TextAlign.Start else TextAlign.End
            )
        }
    }
    // When lignes is empty, the header and the totals are still drawn, with no rows between them.
    d.lignes.forEach { l ->
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 5.dp)) {
            // Limited to one line with an ellipsis so a long designation cannot make the row
            // taller.
            Text(
                l.designation, Modifier.weight(3.4f), color = Pro.texte, fontSize = 12.5.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1
            )
            Text(l.moFo, Modifier.weight(0.8f), color = Pro.texte2, fontSize = 12.5.sp, textAlign = TextAlign.End)
            // A null quantity leaves the cell blank rather than showing zero, and so does a null
            // sale price below.
            Text(
                l.quantite?.let { formatDecimal(it, 2) } ?: "", Modifier.weight(0.8f), color = Pro.texte,
                fontSize = 12.5.sp, textAlign = TextAlign.End
            )
            Text(
                l.prixVente?.let { formatMonetaire(it) } ?: "", Modifier.weight(1.2f), color = Pro.texte,
                fontSize = 12.5.sp, textAlign = TextAlign.End
            )
            Text(
                formatMonetaire(l.totalHt), Modifier.weight(1.2f), color = Pro.texte, fontSize = 12.5.sp,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.End
            )
        }
        // A 1 dp separator follows every row, including the last one.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Pro.bordure))
    }
    Spacer(Modifier.height(8.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
        // A null discount counts as 0, so only a strictly positive value shows the breakdown. With
        // 10, grey text shows the HT total and "remise 10 %", then the red "Total remisé". With
        // null or 0, only the green "Total HT" appears.
        val remise = (d.remiseGlobale ?: 0.0) > 0.0
        if (remise) {
            Text("Total HT ${formatMonetaire(d.totalHt)}   ·   remise ${formatDecimal(d.remiseGlobale, 2)} %   ·   ",
                color = Pro.texte2, fontSize = 12.5.sp)
        }
        // Both branches show totalRemise; only the label and colour change.
        Text(
            (if (remise) "Total remisé" else "Total HT") + " " + formatMonetaire(d.totalRemise),
            color = if (remise) Pro.rouge.fort else Pro.vert.fort,
            fontSize = 14.sp, fontWeight = FontWeight.ExtraBold
        )
    }
}
