/*
 * Shows a compact, clickable save-status chip: a cloud icon and a two-line label built from the
 * latest entry in the auto-save journal. A clock state refreshed every 30 seconds feeds the
 * relative-time text, so the label updates without any user action. Clicking the chip hands
 * control to the caller through onOuvrir.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.theme.Pro
import kotlinx.coroutines.delay

@Composable
fun IndicateurSauvegarde(
    auto: SauvegardeAuto,
    onOuvrir: () -> Unit,
) {
    // « il y a… » se recalcule tout seul, sans bouton.
    var mtn by remember { mutableLongStateOf(maintenant()) }
    // LaunchedEffect(Unit) starts once when the chip enters composition and is cancelled when it
    // leaves, which also ends this endless loop.
    LaunchedEffect(Unit) {
        while (true) {
            // Between ticks the relative age can lag by up to 30 seconds.
            delay(30_000)
            // Writing mtn triggers recomposition of whatever reads it, here the ilYa call in the
            // label.
            mtn = maintenant()
        }
    }
    val journal = auto.journal
    // A missing journal and a journal with no derniere both give the idle look: grey icon and the
    // fixed two-minute hint.
    val derniere = journal?.derniere
    val forme = RoundedCornerShape(10.dp)
    // clip comes before background and clickable so the fill and the click area both follow the
    // rounded corners.
    Row(
        modifier =
            Modifier.height(36.dp)
                .clip(forme)
                .background(Pro.surface)
                .border(1.dp, Pro.bordureForte, forme)
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(onClick = onOuvrir)
                .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the "Sauvegardes" text beside it already
        // names it.
        Icon(
            Icons.Outlined.CloudDone,
            null,
            Modifier.size(18.dp),
            tint = if (derniere != null) Pro.vert.fort else Pro.discret,
        )
        Spacer(Modifier.width(8.dp))
        Column {
            Text(
                "Sauvegardes",
                color = Pro.texte,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 14.sp,
            )
            // The clock time and the relative age both come from the same horodatage, but only the
            // relative part depends on mtn.
            val libelle =
                if (derniere != null) {
                    "${heure(derniere.horodatage)} · ${ilYa(derniere.horodatage, mtn)}"
                } else {
                    "auto. toutes les 2 min"
                }
            Text(
                libelle,
                color = Pro.discret,
                fontSize = 11.sp,
                lineHeight = 13.sp,
            )
        }
    }
}
