/*
 * Draws the per-technician view of a day's schedule. It shows a time ruler on top, then one band
 * per technician, each with an avatar and label column beside a timeline. Below that comes a
 * wrapping list of slots that have no technician, and a message when there is nothing to show.
 * Each technician's slots go through couloirs, which gives every slot a lane index and the band a
 * lane count. BlocFrise then places each slot in its lane. The ruler, the background and the
 * blocks all get the same width, largeurFrise, so their positions line up.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Engineering
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.CreneauPlanning
import com.quaneza.telranex2.web.theme.Pro

// ─── Vues ───────────────────────────────────────────────────────────────────

/** Vue par technicien : frise horaire avec un couloir horizontal par technicien. */
@Composable
private fun vueTechniciensContent(
    libelle: Dp,
    parTech: Map<String, List<CreneauPlanning>>,
    sansTech: List<CreneauPlanning>,
    conflits: Map<String, Boolean>,
    hauteurLigne: Dp,
    maintenant: Int?,
    onOuvrir: (CreneauPlanning) -> Unit,
    boxScope: BoxWithConstraintsScope
) {
    // The timeline takes whatever width the label column leaves. For example, a 1000dp box with a
    // 220dp label column leaves 780dp for the timeline.
    val largeurFrise = boxScope.maxWidth - libelle
    Column {
        // Réglette
        Row {
            // This spacer matches the label column's width so the ruler starts exactly where every
            // technician's timeline starts.
            Spacer(Modifier.width(libelle))
            Reglette(largeurFrise)
        }
        // couloirs returns a map from slot id to lane, plus the number of lanes the band needs.
        parTech.forEach { (tech, liste) ->
            val (lignePar, nbLignes) = couloirs(liste)
            // Only presence as a key in conflits is tested here; the Boolean value is not read.
            // The same flag drives the row tint, the avatar colour and the warning icon.
            val conflit = tech in conflits
            Box(Modifier.fillMaxWidth().height(1.dp).background(Pro.bordure))
            // The band grows with the number of lanes. For example, 3 lanes at a 40dp line height
            // give a 120dp band, so stacked slots never overlap.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(hauteurLigne * nbLignes)
                    .background(if (conflit) Pro.rouge.doux.copy(alpha = 0.5f) else Color.Transparent)
            ) {
                // Colonne technicien
                Row(
                    Modifier.width(libelle).fillMaxHeight().padding(end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The first letter of the second word comes first, then the first letter of
                    // the first word. For example, "Alpha Beta" gives "BA". A single word such as
                    // "Alpha" gives "A", because the second part falls back to an empty prefix.
                    val initiales = tech.split(' ')
                        .let { p -> (p.drop(1).firstOrNull()?.take(1) ?: "") + p.first().take(1) }
                        .uppercase()
                    Box(
                        Modifier.size(30.dp).clip(CircleShape)
                            .background(if (conflit) Pro.rouge.fort else Pro.primaire),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(initiales, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            tech, color = Pro.texte, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                        // Lists each distinct sector label once, in order of first appearance
                        // among this technician's slots.
                        val secteurs = liste.map { libelleSecteur(it.imputation) }
                            .distinct().joinToString(", ")
                        Text(
                            secteurs, color = Pro.discret, fontSize = 11.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                    }
                    if (conflit) {
                        Icon(
                            Icons.Outlined.Warning, contentDescription = "Double affectation",
                            tint = Pro.rouge.fort, modifier = Modifier.size(16.dp)
                        )
                    }
                }
                // Frise
                Box(Modifier.width(largeurFrise).fillMaxHeight()) {
                    // The background is drawn first so that the slot blocks emitted after it paint
                    // on top.
                    FondFrise(largeurFrise, hauteurLigne * nbLignes, maintenant)
                    liste.forEach { c ->
                        val open = remember(onOuvrir, c) { { onOuvrir(c) } }
                        // A slot with no entry in the lane map falls back to lane 0, the top lane.
                        BlocFrise(c, largeurFrise, lignePar[c.id] ?: 0, hauteurLigne, c.client(), open)
                    }
                }
            }
        }
        // Créneaux sans technicien
        if (sansTech.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Engineering, contentDescription = null,
                    tint = Pro.ambre.fort, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Créneaux sans technicien", color = Pro.texte,
                    fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(6.dp))
            // The items that sansTechContent emits become children of this FlowRow. They wrap onto
            // new lines with 8dp gaps both ways.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                sansTechContent(sansTech = sansTech, onOuvrir = onOuvrir)
            }
        }
        // This appears only when both groups are empty. The ruler row above is still drawn in that
        // case.
        if (parTech.isEmpty() && sansTech.isEmpty()) {
            Text(
                "Aucune intervention ce jour.",
                modifier = Modifier.padding(8.dp),
                color = Pro.discret, fontSize = 13.sp
            )
        }
    }
}
