/*
 * Provides a month-grid date picker that reads and emits dates as "YYYY-MM-DD" strings, either on
 * its own or inside a dropdown opened by a small calendar button. Calendrier keeps the shown year
 * and month as local state, seeded from the given date or from today when joursDepuisEpoch rejects
 * that date. It rebuilds the grid of day cells on each recomposition from two epoch-day values.
 * Picking a day or the today link calls onChoix with the chosen string, and BoutonCalendrier wraps
 * that callback so that a choice also closes its menu.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.theme.Pro

/**
 * Indexed by mois - 1, so mois must stay in 1..12, which the arrow handlers keep.
 */
private val MOIS = listOf("janvier", "février", "mars", "avril", "mai", "juin", "juillet", "août", "septembre", "octobre", "novembre", "décembre")
/**
 * Headers start on Monday, matching a decalage of 0 meaning Monday.
 */
private val JOURS = listOf("L", "M", "M", "J", "V", "S", "D")

/** Bouton calendrier : ouvre un sélecteur de date dans un menu déroulant. */
@Composable
fun BoutonCalendrier(iso: String, onChoix: (String) -> Unit, modifier: Modifier = Modifier) {
    var ouvert by remember { mutableStateOf(false) }
    Box(modifier) {
        Box(
            Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)).background(Pro.primaireDoux)
                .pointerHoverIcon(PointerIcon.Hand).clickable { ouvert = true },
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Outlined.CalendarMonth, "Choisir une date", Modifier.size(19.dp), tint = Pro.primaire) }
        // Dismissing the menu only closes it, without calling onChoix.
        DropdownMenu(ouvert, { ouvert = false }) {
            // Every selection, including the today link, passes the date on and then closes the
            // menu.
            Calendrier(iso) { sel -> onChoix(sel); ouvert = false }
        }
    }
}

@Composable
fun Calendrier(iso: String, onChoix: (String) -> Unit) {
    val aujourdhui = isoAujourdhui()
    // depart is sliced by position below, so it must begin with a four-digit year, a separator and
    // a two-digit month.
    val depart = if (joursDepuisEpoch(iso) != null) iso else aujourdhui
    // remember has no key, so these are set only once; a later change of iso moves the highlight
    // but keeps the month currently shown.
    var annee by remember { mutableStateOf(depart.take(4).toInt()) }
    var mois by remember { mutableStateOf(depart.substring(5, 7).toInt()) }

    Column(Modifier.width(260.dp).padding(horizontal = 12.dp, vertical = 6.dp)) {
        // En-tête avec navigation mois/année
        Row(verticalAlignment = Alignment.CenterVertically) {
            Fleche(Icons.AutoMirrored.Outlined.KeyboardArrowLeft) {
                // Stepping back from January wraps to December of the previous year; the right
                // arrow mirrors this going forward.
                if (mois == 1) { mois = 12; annee -= 1 } else mois -= 1
            }
            Text(
                "${MOIS[mois - 1].replaceFirstChar { it.uppercase() }} $annee",
                Modifier.weight(1f), color = Pro.texte, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            )
            Fleche(Icons.AutoMirrored.Outlined.KeyboardArrowRight) {
                if (mois == 12) { mois = 1; annee += 1 } else mois += 1
            }
        }

        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.Top) {
            JOURS.forEach {
                Text(it, Modifier.weight(1f), color = Pro.discret, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            }
        }

        // Epoch day of the first of the shown month; an unparseable date yields 0.
        val premier = joursDepuisEpoch("$annee-${mois.toString().padStart(2, '0')}-01") ?: 0L
        // Month length comes from the gap to the next month's first day, so February 2024 gives
        // 29; if that date fails, suivant equals premier and the grid shows no days.
        val suivant = joursDepuisEpoch(if (mois == 12) "${annee + 1}-01-01" else "$annee-${(mois + 1).toString().padStart(2, '0')}-01") ?: premier
        val nbJours = (suivant - premier).toInt()
        // Example: premier = 0 gives (0 + 3) mod 7 = 3, so three blanks come before the first day,
        // which lands in the Thursday column. mod keeps the result in 0..6 for negative days too,
        // so -1 gives 2, a Wednesday.
        val decalage = ((premier + 3).mod(7)) // 1970-01-01 = jeudi → lundi = décalage 0
        // Zeros mark blank leading cells, and the real days 1..nbJours follow them.
        val cases = List(decalage) { 0 } + (1..nbJours)

        // The last chunk may hold fewer than seven entries; getOrNull pads it with blank cells so
        // every row keeps seven equal columns.
        cases.chunked(7).forEach { semaine ->
            Row {
                repeat(7) { i ->
                    val jour = semaine.getOrNull(i) ?: 0
                    Box(Modifier.weight(1f).aspectRatio(1f).padding(2.dp), contentAlignment = Alignment.Center) {
                        if (jour > 0) {
                            // Built in the same zero-padded form as iso, so plain string equality
                            // finds the selected day and today.
                            val date = "$annee-${mois.toString().padStart(2, '0')}-${jour.toString().padStart(2, '0')}"
                            val choisi = date == iso
                            val estAujourdhui = date == aujourdhui
                            // Indices 5 and 6 are the S and D columns, which get the muted colour.
                            val weekEnd = i >= 5
                            // Today gets a ring only when it is not also the selected day, whose
                            // filled circle takes precedence.
                            Box(
                                Modifier.fillMaxSize().clip(CircleShape).background(if (choisi) Pro.primaire else Color.Transparent)
                                    .then(if (estAujourdhui && !choisi) Modifier.border(1.5.dp, Pro.primaire, CircleShape) else Modifier)
                                    .pointerHoverIcon(PointerIcon.Hand).clickable { onChoix(date) },
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    "$jour",
                                    color = if (choisi) Color.White else if (weekEnd) Pro.discret else Pro.texte,
                                    fontSize = 13.sp,
                                    fontWeight = if (choisi || estAujourdhui) FontWeight.Bold else FontWeight.Normal,
                                )
                            }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(4.dp))
        // Emits today's date whatever month is currently shown.
        Text(
            "Aujourd'hui",
            Modifier.align(Alignment.CenterHorizontally).clip(RoundedCornerShape(6.dp))
                .pointerHoverIcon(PointerIcon.Hand).clickable { onChoix(aujourdhui) }.padding(horizontal = 10.dp, vertical = 4.dp),
            color = Pro.primaire, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun Fleche(icone: ImageVector, onClick: () -> Unit) {
    // A fixed 30 dp circular tap target, used for both month arrows.
    Box(
        Modifier.size(30.dp).clip(CircleShape).pointerHoverIcon(PointerIcon.Hand).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icone, null, tint = Pro.texte2) }
}
