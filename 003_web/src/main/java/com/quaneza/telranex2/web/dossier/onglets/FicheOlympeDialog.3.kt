/*
 * Draws a rounded status badge for a fiche's EtatFicheOlympe, using a colour pair from the Pro
 * theme that is picked per state.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaneza.telranex2.model.EtatFicheOlympe
import com.quaneza.telranex2.web.theme.Pro

// Status pill: a small coloured dot and the state's label, tinted according to the state of a fiche.
@Composable
private fun PastilleEtat(etat: EtatFicheOlympe) {
    // The when is exhaustive with no else branch, so a new enum state will not compile until it is
    // given a tone here.
    val ton = when (etat) {
        EtatFicheOlympe.EN_ATTENTE -> Pro.ambre
        EtatFicheOlympe.BON_POUR_COMPTA -> Pro.bleu
        EtatFicheOlympe.TERMINE -> Pro.vert
        EtatFicheOlympe.NON_RENSEIGNE -> Pro.gris
    }
    // Clipping comes before background so the tint fills a capsule shape, and padding comes after
    // so the tinted area surrounds the content.
    Row(
        Modifier.clip(CircleShape).background(ton.doux)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The dot uses the strong shade of the tone over the soft background.
        Box(Modifier.size(6.dp).clip(CircleShape).background(ton.fort))
        Spacer(Modifier.width(5.dp))
        // The label keeps the neutral text colour for every state, and maxLines = 1 keeps the pill
        // to a single line.
        Text(etat.libelle, color = Pro.texte, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}
