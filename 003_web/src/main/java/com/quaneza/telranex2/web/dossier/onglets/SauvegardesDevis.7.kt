/*
 * Renders read-only quote details in Compose. Label/value pairs go into rows of four equal-width
 * columns, and quote texts go into a bulleted list. Both composables take prepared data and share
 * only the Pro theme colours.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.TexteDevis
import com.quaneza.telranex2.web.theme.Pro

/** Restitution lecture seule des informations d'un devis, par rangées de quatre. */
@Composable
internal fun ApercuDevisInfos(infos: List<Pair<String, String>>) {
    // Splitting into rows of four turns 10 pairs into rows of 4, 4 and 2, and the row of 2 gets
    // two weighted spacers. An empty list draws nothing.
    infos.chunked(4).forEach { rangee ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            rangee.forEach { (l, v) ->
                Column(Modifier.weight(1f).padding(end = 8.dp)) {
                    Text(l, color = Pro.discret, fontSize = 11.sp)
                    // One line with an ellipsis keeps long values from making their row taller.
                    Text(v, color = Pro.texte, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // Complète la dernière rangée pour garder des colonnes alignées.
            repeat(4 - rangee.size) { Spacer(Modifier.weight(1f)) }
        }
        // The gap follows every row, the last one included.
        Spacer(Modifier.height(6.dp))
    }
}

/**
 * Draws one bulleted line per text, in list order, and nothing for an empty list.
 */
@Composable
internal fun ApercuDevisTextes(textes: List<TexteDevis>) {
    textes.forEach { Text("\u2022 ${it.texte}", color = Pro.texte, fontSize = 12.5.sp, lineHeight = 17.sp) }
}
