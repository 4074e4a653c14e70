/*
 * Draws one clickable card in the list of saved quote versions. The card shows the save time, its
 * age relative to mtn, a colour-coded reason badge, the changes since the previous version, the
 * author and the total after discount. The caller supplies the previous version's Devis, the
 * current instant and the selection state, and handles the click.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.model.MotifSauvegarde
import com.quaneza.telranex2.model.SauvegardeDevis
import com.quaneza.telranex2.model.changementsDevis
import com.quaneza.telranex2.web.components.formatMonetaire
import com.quaneza.telranex2.web.theme.Pro

// One row of the saved-versions list: the saved version's time and reason,
// the change summary against the previous version, the author and the total.
@Composable
internal fun LigneSauvegarde(
    s: SauvegardeDevis, precedente: Devis?, mtn: Long,
    choisie: Boolean, onClick: () -> Unit,
) {
    // A single shape is shared by clip and border so that the fill and the outline have the same
    // rounded corners.
    val forme = RoundedCornerShape(10.dp)
    // Modifier order matters here: clip comes before background so the fill is rounded. Clickable
    // comes before padding so the whole card, padding included, reacts to clicks.
    Column(
        Modifier.fillMaxWidth()
            .clip(forme)
            .background(if (choisie) Pro.primaireDoux else Pro.surface)
            .border(if (choisie) 2.dp else 1.dp, if (choisie) Pro.primaire else Pro.bordure, forme)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(heure(s.horodatage), color = Pro.texte, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.width(8.dp))
            // The age is computed against the caller's mtn rather than the clock, so every row is
            // measured from the same instant.
            Text(ilYa(s.horodatage, mtn), color = Pro.discret, fontSize = 12.sp)
            // This weighted spacer takes the free width and pushes the reason badge to the right
            // edge.
            Spacer(Modifier.weight(1f))
            // Used as an expression with no else branch, so the when must cover every
            // MotifSauvegarde value to compile.
            val ton = when (s.motif) {
                MotifSauvegarde.AUTO -> Pro.gris
                MotifSauvegarde.OUVERTURE -> Pro.bleu
                MotifSauvegarde.MANUELLE -> Pro.indigo
                MotifSauvegarde.ENREGISTREMENT -> Pro.vert
                MotifSauvegarde.FERMETURE -> Pro.turquoise
                MotifSauvegarde.AVANT_RESTAURATION -> Pro.ambre
                MotifSauvegarde.CHANGEMENT_INDICE -> Pro.violet
            }
            // The pill badge uses the tone's soft colour as background and its strong colour for
            // the text.
            Text(
                s.motif.libelle,
                Modifier.clip(RoundedCornerShape(20.dp)).background(ton.doux).padding(horizontal = 8.dp, vertical = 2.dp),
                color = ton.fort, fontSize = 11.sp, fontWeight = FontWeight.SemiBold
            )
        }
        Spacer(Modifier.height(3.dp))
        // Résumé inline des changements vs la version précédente.
        val changements = precedente?.let { changementsDevis(it, s.devis) }
        Text(
            when {
                // changements is null only when there is no previous version, so the first save
                // reads as the starting version.
                changements == null -> "Version de départ"
                // An empty change list means the saved quote matches the previous one. Otherwise
                // two changes are shown as "A · B".
                changements.isEmpty() -> "Aucun changement"
                else -> changements.joinToString(" · ")
            },
            color = Pro.texte2, fontSize = 12.sp, lineHeight = 16.sp,
            maxLines = 2, overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.height(3.dp))
        Row(verticalAlignment = Alignment.Top) {
            // A blank author shows as a dash. The weight makes the name take the remaining width
            // and be cut with an ellipsis, so the total stays fully visible.
            Text(
                s.utilisateur.ifBlank { "—" },
                Modifier.weight(1f), color = Pro.discret, fontSize = 11.5.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // The amount shown is this saved version's total after discount.
            Text(formatMonetaire(s.devis.totalRemise), color = Pro.texte, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
        }
    }
}
