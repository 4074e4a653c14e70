/*
 * Shows a journal description as selectable text, turning email addresses into "À : …" chips. The
 * private composable splits the description into lines, then groups them into blocks. Runs of
 * address-only lines become one chip row. Every other line is drawn on its own, with any embedded
 * addresses shown inline in blue.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.theme.Pro

private val EMAIL = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")

/** Description du journal : affichage simple (1 ou quelques lignes, sélectionnable) ;
 *  les adresses courriel deviennent des jetons « À : … ». */
@Composable
private fun DescriptionAvecJetons(description: String) {
    // Returns early, so an empty or whitespace-only description shows only a dash and builds no
    // blocks.
    if (description.isBlank()) { Text("—", color = Pro.texte, fontSize = 13.sp); return }
    // Regroupe : une ligne « ne contient que des adresses » forme un bloc de jetons à suivre ;
    // les autres lignes restent du texte normal (affiché tel quel).
    val lignes = description.lines()
    // Each pair holds a flag and its lines; the flag is true when the block holds only address
    // lines.
    val blocs = mutableListOf<Pair<Boolean, MutableList<String>>>()  // vrai = jetons d'adresses
    for (l in lignes) {
        val seulementAdresses = l.isNotBlank() && EMAIL.replace(l, "").trim(' ', ';', ',', '\t').isEmpty()
        val dernier = blocs.lastOrNull()
        // Only consecutive address lines merge; each text line always starts its own block.
        if (dernier != null && dernier.first == seulementAdresses && seulementAdresses) dernier.second += l
        else blocs += seulementAdresses to mutableListOf(l)
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        blocs.forEach { (estAdresses, lignesBloc) ->
            if (estAdresses) {
                // Bloc d'adresses → jetons À : …
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.padding(vertical = 2.dp)) {
                    // Each line of the block is scanned again, and every match becomes a separate
                    // chip.
                    lignesBloc.forEach { l -> EMAIL.findAll(l).forEach { m ->
                        val adr = m.value
                        Box(Modifier.clip(RoundedCornerShape(8.dp))
                            .border(1.dp, Pro.citron, RoundedCornerShape(8.dp))
                            .padding(horizontal = 10.dp, vertical = 4.dp)) {
                            Text("À : $adr", color = Pro.bleu, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
                        }
                    } }
                }
            } else {
                // A blank line becomes a small gap, and a line without addresses stays plain
                // selectable text.
                lignesBloc.forEach { l ->
                    if (l.isBlank()) Spacer(Modifier.height(4.dp))
                    else if (!EMAIL.containsMatchIn(l)) SelectionContainer { Text(l, color = Pro.texte, fontSize = 13.sp) }
                    else FlowRow(verticalArrangement = Arrangement.Center, itemVerticalAlignment = Alignment.CenterVertically) {
                        l.split(EMAIL).forEachIndexed { i, part ->
                            if (part.isNotEmpty()) SelectionContainer { Text(part, color = Pro.texte, fontSize = 13.sp) }
                            if (i < l.split(EMAIL).size - 1) Text(EMAIL.findAll(l).drop(i).firstOrNull()?.value ?: "", color = Pro.bleu,
                                fontSize = 12.sp, modifier = Modifier.padding(horizontal = 2.dp))
                        }
                    }
                }
            }
        }
    }
}
