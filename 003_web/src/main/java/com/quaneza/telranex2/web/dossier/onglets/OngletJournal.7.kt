/*
 * Draws one entry of a vertical timeline as a selectable card. A tone is derived from the entry's
 * level and reused for the icon dot, the card's fill and border, and the warning label, while the
 * icon itself comes from the motif. The caller supplies the `dernier` and `choisi` flags and the
 * click callback, so it owns both the selection state and the list order.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.EvenementJournal
import com.quaneza.telranex2.web.theme.Pro

// This file shows part of the journal tab's top-level functions. This part draws
// one journal entry: its level marker, its timeline line, its label and its details.
// Members used here, declared elsewhere:
//   @Composable private fun Etiquette(texte: String, ton: Pro.Ton)
//   private fun tonNiveau(niveau: Int): Pro.Ton
//   private fun iconeMotif(motif: String): ImageVector

/** Rangée de la timeline web. Le niveau ne change que la couleur (pastille et bordure),
 *  pas l'icône, qui décrit le motif. Cliquable, elle est un sélecteur. */
@Composable
private fun Evenement(
    e: EvenementJournal,
    dernier: Boolean,
    choisi: Boolean,
    onClick: () -> Unit,
) {
    // The tone is computed once and shared by the dot, the card and the label, so these always
    // agree in colour.
    val ton = tonNiveau(e.niveau)
    // Rangée à hauteur intrinsèque pour que la ligne de la timeline s'étire sur
    // toute la hauteur de la rangée.
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
        // The fixed 36 dp gutter is wider than the 30 dp dot, so the dots and connectors of
        // stacked rows line up on one vertical axis.
        Column(Modifier.width(36.dp).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally) {
            // Pastille d'icône : fond doux et bordure du ton, icône par
            // motif en couleur forte.
            Box(
                modifier = Modifier.size(30.dp).clip(CircleShape)
                    .background(ton.doux).border(1.dp, ton.bordure, CircleShape),
                contentAlignment = Alignment.Center,
            ) { Icon(iconeMotif(e.motif), null, Modifier.size(16.dp), tint = ton.fort) }
            // The connector takes whatever height is left below the dot. It only reaches the next
            // row because the parent row has an intrinsic height. It is skipped on the last entry
            // so the timeline ends at its dot.
            if (!dernier) Box(Modifier.width(2.dp).weight(1f).background(Pro.bordure))
        }
        // The spacer sits outside the clickable card, so the gap between the gutter and the card
        // does not react to clicks.
        Spacer(Modifier.width(10.dp))
        val forme = RoundedCornerShape(10.dp)
        // Order matters: the bottom padding comes before `clip`, so the 8 dp gap stays unpainted
        // and unclickable. `clickable` comes before the inner padding, so the whole card surface
        // reacts. With no selection, only levels below 3 keep a tinted border.
        Row(
            modifier = Modifier.weight(1f).padding(bottom = 8.dp).clip(forme)
                .background(if (choisi) ton.doux else Pro.surface)
                .border(
                    if (choisi) 2.dp else 1.dp,
                    if (choisi) ton.fort else if (e.niveau < 3) ton.bordure else Pro.bordure,
                    forme,
                )
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted text column takes the remaining width and pushes the optional label to
            // the right edge.
            Column(Modifier.weight(1f)) {
                Text(e.motif, color = Pro.texte, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(2.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The person icon is always drawn, even when both the author and the time are
                    // blank.
                    Icon(Icons.Outlined.Person, null, Modifier.size(13.dp), tint = Pro.discret)
                    Spacer(Modifier.width(4.dp))
                    // A blank author becomes "—" and so survives the filter, while a blank time is
                    // dropped. For example, author "" with time "10:30" gives "— · 10:30", and
                    // with a blank time it gives "—".
                    val s = listOf(
                        e.enregistrePar.ifBlank { "—" },
                        e.heure,
                    ).filter { it.isNotBlank() }.joinToString(" · ")
                    // The label branch below also catches levels 0 and negative, which show
                    // "Attention".
                    Text(s, color = Pro.discret, fontSize = 12.sp)
                }
            }
            // Étiquette affichée pour les niveaux inférieurs à 3.
            if (e.niveau < 3) Etiquette(if (e.niveau == 1) "Alerte" else "Attention", ton)
        }
    }
}
