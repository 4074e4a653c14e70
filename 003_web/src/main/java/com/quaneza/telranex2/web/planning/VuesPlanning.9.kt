/*
 * Draws a week planning grid: a header with one clickable column per day, then a vertically
 * scrollable body with one row per sector showing that day's slots for the sector. Each day cell
 * takes its slots from parJour, keeps those whose sector key matches the row and that pass filtre,
 * and shows them sorted by start time. Clicking a day header calls onJour with that day, and
 * clicking a slot calls onOuvrir with it. Header and body line up because both use the same label
 * width and give every day column an equal weight.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaneza.expexpress.data.dateIsoDepuisJours
import com.quaneza.telranex2.model.CreneauPlanning
import com.quaneza.telranex2.web.theme.Pro

/**
 * Days are Long values compared by equality with aujourdhui, which marks the current day in both
 * the header and the body cells.
 */
@Composable
fun VueSemaine(
    colonnes: List<Pair<String, String>>,
    jours: List<Long>,
    parJour: Map<Long, List<CreneauPlanning>>,
    filtre: (CreneauPlanning) -> Boolean,
    aujourdhui: Long,
    onJour: (Long) -> Unit,
    onOuvrir: (CreneauPlanning) -> Unit,
) {
    // Used by both the header spacer and each row's label box, so the day columns in the header
    // start where the body's day columns start.
    val libelle = 120.dp
    Column(Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp)).background(Pro.surface)
        .border(1.dp, Pro.bordure, RoundedCornerShape(12.dp))) {
        // en-tête des jours : un clic sur un jour appelle onJour
        Row(Modifier.fillMaxWidth().background(Pro.surface3.copy(alpha = .6f)).padding(vertical = 8.dp)) {
            Spacer(Modifier.width(libelle))
            jours.forEach { j ->
                val iso = dateIsoDepuisJours(j).split('-')
                // The current day gets the primary color on its name and a filled badge on its
                // number.
                val estAujourdhui = j == aujourdhui
                Column(
                    Modifier.weight(1f).pointerHoverIcon(PointerIcon.Hand).clickable { onJour(j) },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Keeps only the first word of dateLongue and capitalises its first character.
                    Text(dateLongue(j).substringBefore(' ').let { it.replaceFirstChar { c -> c.uppercase() } },
                        color = if (estAujourdhui) Pro.primaire else Pro.texte2, fontSize = 12.sp)
                    // Shows dash-separated parts 2 and 1 of the day's date string, so a
                    // year-month-day string comes out as day/month.
                    Text("${iso[2]}/${iso[1]}",
                        Modifier.clip(RoundedCornerShape(8.dp))
                            .background(if (estAujourdhui) Pro.primaire else Color.Transparent)
                            .padding(horizontal = 8.dp, vertical = 1.dp),
                        color = if (estAujourdhui) Color.White else Pro.texte,
                        fontSize = 15.sp, fontWeight = FontWeight.Black)
                    // The count covers every slot of the day, whatever the sector or filtre: 3
                    // slots give "3 créneaux", 1 gives "1 créneau", 0 gives "0 créneau". A day
                    // missing from parJour shows "…" instead.
                    Text(parJour[j]?.size?.let { "$it créneau${if (it > 1) "x" else ""}" } ?: "…",
                        color = Pro.discret, fontSize = 10.5.sp)
                }
            }
        }
        // une rangée par secteur ; la colonne du jour courant est surlignée
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // Rows follow the order of colonnes. A slot whose sector key matches no entry appears
            // in no row.
            for ((cle, nom) in colonnes) {
                // The divider comes before every row, including the first, so it also separates
                // the header from the body.
                Box(Modifier.fillMaxWidth().height(1.dp).background(Pro.bordure))
                // With IntrinsicSize.Min, every cell's fillMaxHeight stretches to the tallest cell
                // in the row, so the current-day highlight fills the whole row.
                Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
                    Box(Modifier.width(libelle).fillMaxHeight().padding(10.dp), contentAlignment = Alignment.CenterStart) {
                        Text(nom, color = Pro.texte, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                    jours.forEach { j ->
                        val liste = (parJour[j] ?: emptyList())
                            .filter { cleSecteur(it.imputation) == cle && filtre(it) }
                            .sortedBy { it.heureDebut }
                        Column(
                            Modifier.weight(1f).fillMaxHeight()
                                .background(if (j == aujourdhui) Pro.primaireDoux.copy(alpha = 0.3f) else Color.Transparent)
                                .padding(4.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            liste.forEach { c ->
                                PuceCreneau(c, modifier = Modifier.fillMaxWidth(),
                                    onOuvrir = { onOuvrir(c) })
                            }
                            // Gives an empty cell a minimum height, so a row with no slots keeps
                            // some height.
                            if (liste.isEmpty()) Spacer(Modifier.height(30.dp))
                        }
                    }
                }
            }
        }
    }
}
