/*
 * Draws one row of a lazy client ranking as an item object: the list builder calls its Content
 * with an item index, it reads the client from items and its rank from clients, and it lays out
 * a hoverable, clickable card. A click passes that client to onClient. The header row holds the
 * rank badge, name and counts, rate chip and amount, and two stacked bars sit beneath it. All rows
 * must share the same clients list and max, or ranks and bar lengths stop being comparable from
 * row to row.
 */
package com.quaneza.telranex2.web.devis

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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
import com.quaneza.telranex2.web.components.formatMonetaire
import com.quaneza.telranex2.web.theme.Pro

/**
 * Une fiche client du classement : rang (position dans [clients], les cinq
 * premiers mis en avant), société, devis/signés, taux, montant, et une barre
 * comparative (jauge = montant rapporté à [max] ; remplissage vert = part
 * signée). L'élément affiché est pris dans [items] à l'index reçu.
 */
internal class ClientItem(
    private val items: List<StatClient>,
    private val clients: List<StatClient>,
    private val onClient: (StatClient) -> Unit,
    private val max: Double,
) {

    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val c = items[index]
        // The rank comes from clients rather than items, so a filtered items list still shows each
        // client's overall position. indexOf matches by equals, so duplicate entries all take the
        // first position, and a client missing from clients gets rank 0.
        val rang = clients.indexOf(c) + 1
        // remember keeps the same interaction source across recompositions. hoverable writes hover
        // events into it and collectIsHoveredAsState reads them back, which drives the background
        // tint.
        val survol = remember { MutableInteractionSource() }
        val dessus by survol.collectIsHoveredAsState()
        val forme = RoundedCornerShape(10.dp)
        // clip comes before background so the hover tint follows the rounded corners. padding
        // comes last so the click area also covers the padding.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(forme)
                .background(if (dessus) Pro.primaireDoux else Color.Transparent)
                .hoverable(survol)
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable { onClient(c) }
                .padding(horizontal = 10.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // For example, rank 3 gets an indigo badge with white text, while rank 6 gets a
            // surface3 badge with texte2 text.
            val top = rang <= 5
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(24.dp)
                        .clip(RoundedCornerShape(7.dp))
                        .background(if (top) Pro.indigo.fort else Pro.surface3),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        rang.toString(),
                        color = if (top) Color.White else Pro.texte2,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives this column whatever width the badge, chip and amount leave
                // over, so a long company name is cut with an ellipsis instead of pushing the
                // amount out of the row.
                Column(Modifier.weight(1f)) {
                    Text(
                        c.societe,
                        color = Pro.texte,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // The plural is added only when signes is above 1: 0 or 1 gives "signé" and 2
                    // gives "signés".
                    Text(
                        "${c.devis} devis · ${c.signes} signé${if (c.signes > 1) "s" else ""}",
                        color = Pro.discret,
                        fontSize = 11.5.sp,
                        maxLines = 1,
                    )
                }
                // Both thresholds are inclusive: taux 50 picks the green tone, 25 picks orange,
                // and 24 falls to Pro.rouge.
                val ton = when {
                    c.taux >= 50 -> tonFranc(Color(0xFF17B26A))
                    c.taux >= 25 -> tonFranc(Color(0xFFF79009))
                    else -> Pro.rouge
                }
                Puce("${c.taux} %", ton)
                Spacer(Modifier.width(10.dp))
                // The 96 dp minimum width keeps the right-aligned amounts ending in one common
                // column across rows.
                Text(
                    formatMonetaire(c.montant),
                    color = Pro.texte,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.End,
                    modifier = Modifier.widthIn(min = 96.dp),
                )
            }
            Spacer(Modifier.height(5.dp))
            // The 34 dp start padding equals the 24 dp badge plus the 10 dp spacer, so the bar
            // lines up under the company name.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 34.dp)
                    .height(5.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Pro.surface3),
            ) {
                // The bar's width fraction is montant divided by the shared max. For example, 3000
                // against a max of 12000 fills a quarter of the track.
                Box(
                    Modifier
                        .fillMaxWidth((c.montant / max).toFloat())
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(3.dp))
                        .background(Pro.indigo.bordure),
                )
                // This bar is declared after the montant bar in the same Box, so it draws on top
                // from the same start. A montantSigne of 1500 with a max of 12000 fills an eighth
                // in green.
                Box(
                    Modifier
                        .fillMaxWidth((c.montantSigne / max).toFloat())
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(3.dp))
                        .background(Color(0xFF17B26A)),
                )
            }
        }
    }
}
