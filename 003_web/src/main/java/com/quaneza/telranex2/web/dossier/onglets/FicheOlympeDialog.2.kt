/*
 * Renders the dialog header from a FicheOlympe and a compact flag: the fiche fields feed both the
 * subtitle line and the amount block, and onFermer is only reached through the close button. One
 * composable holds all the layout; sizes, padding and the amount's position and alignment all
 * depend on compact, while colours come from the turquoise tone of the Pro theme.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Launch
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.FicheOlympe
import com.quaneza.telranex2.model.ImputationsOlympe
import com.quaneza.telranex2.web.theme.Pro

// Header of the fiche: icon, title, subtitle, amount block and close button.
// In compact mode the amount block moves below the title row.
@Composable
private fun EnteteFiche(d: FicheOlympe, compact: Boolean, onFermer: () -> Unit) {
    val ton = Pro.turquoise
    // The amount block is wrapped in a lambda so the same EnteteBlocs call can be placed either
    // inside the title row or below it, with only the horizontal alignment changing.
    val montant: @Composable (Alignment.Horizontal) -> Unit = { align ->
        EnteteBlocs(d, compact, ton, align)
    }
    // The background fades from the tone's soft shade to the plain surface, and the small end
    // padding leaves room for the close button's own touch area.
    Column(
        Modifier.fillMaxWidth()
            .background(Brush.horizontalGradient(listOf(ton.doux, Pro.surface)))
            .padding(
                start = if (compact) 14.dp else 20.dp,
                end = 8.dp,
                top = 14.dp,
                bottom = 14.dp,
            ),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(if (compact) 42.dp else 52.dp).clip(RoundedCornerShape(14.dp))
                    .background(ton.fort),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.Launch,
                    null,
                    Modifier.size(if (compact) 22.dp else 28.dp),
                    tint = Pro.surface,
                )
            }
            Spacer(Modifier.width(14.dp))
            // Weight 1f gives the title column whatever width the icon, amount and close button
            // leave, so long subtitles are the part that shrinks.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(
                    "Dossier d'intervention",
                    color = Pro.texte,
                    fontSize = if (compact) 16.sp else 20.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                // The attachment number and company are only shown when not blank, but the
                // imputation label is always added. With both blank, the subtitle is just that
                // label.
                val sous =
                    buildList {
                            if (d.numAttachement.isNotBlank()) add("Att. n° ${d.numAttachement}")
                            if (d.societe.isNotBlank()) add(d.societe)
                            add(ImputationsOlympe.libelle(d.imputation))
                        }
                        .joinToString("  ·  ")
                Text(
                    sous,
                    color = Pro.discret,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (!compact) {
                Spacer(Modifier.width(16.dp))
                montant(Alignment.End)
            }
            // Aligning the close button to the top keeps it in the corner even when the amount
            // block makes the row taller.
            IconButton(onFermer, Modifier.padding(start = 4.dp).align(Alignment.Top)) {
                Icon(Icons.Outlined.Close, "Fermer", tint = ton.fort)
            }
        }
        if (compact) {
            // The 56dp start padding equals the compact icon box (42dp) plus the 14dp spacer, so
            // the amount lines up under the title text.
            Box(Modifier.padding(start = 56.dp), contentAlignment = Alignment.TopStart) {
                montant(Alignment.Start)
            }
        }
    }
}
