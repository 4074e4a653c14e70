/*
 * Shows the fabrication pointages of a dossier in a dialog: a spinner while they are read, an
 * error, an empty notice, or the totals (per activity and per employee, largest first) above the
 * list of lines. The window state comes from the caller, which also closes it.
 *
 * Column-scoped bodies for the fabrication pointage view: a spinner with a caption while pointages
 * are read, and an hourglass badge with a title and a hint when there are none. Both emit children
 * straight into the caller's Column and hold no state, so the caller picks which one to show and
 * its alignment places them.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaneza.telranex2.web.theme.Pro
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import com.quaneza.telranex2.model.PointagesFab
import com.quaneza.telranex2.presentation.FenetrePointagesFab
import com.quaneza.telranex2.web.components.isoVersFr

@Composable
private fun ColumnScope.PointagesLoadingContent() {
    // No progress value is passed, so the spinner animates indefinitely until the caller replaces
    // this content.
    CircularProgressIndicator(color = Pro.turquoise.fort)
    Spacer(Modifier.height(12.dp))
    Text("Lecture des pointages…", color = Pro.discret)
}

@Composable
private fun ColumnScope.PointagesEmptyContent() {
    // Clipping before the background keeps the fill inside the 64 dp circle, and the 30 dp icon is
    // centred within it.
    Box(Modifier.size(64.dp).clip(CircleShape).background(Pro.turquoise.doux),
        contentAlignment = Alignment.Center) {
        Icon(Icons.Outlined.HourglassEmpty, contentDescription = null, modifier = Modifier.size(30.dp), tint = Pro.turquoise.fort)
    }
    Spacer(Modifier.height(14.dp))
    Text("Aucun pointage de fabrication", color = Pro.texte, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    Text("L'atelier n'a encore rien pointé sur ce dossier.", color = Pro.discret, fontSize = 13.sp)
}

/** Fenêtre « Pointages de la FAB » selon son état ; [onFermer] la ferme. */
@Composable
fun PointagesFabDialog(fenetre: FenetrePointagesFab, onFermer: () -> Unit) {
    CadreFenetre("Pointages de la FAB", onFermer) {
        Column(
            Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (fenetre) {
                FenetrePointagesFab.Chargement -> PointagesLoadingContent()
                is FenetrePointagesFab.Erreur ->
                    Text("Les pointages n'ont pas pu être lus : ${fenetre.message}", color = Pro.rouge.fort)
                is FenetrePointagesFab.Disponible ->
                    if (fenetre.pointages.lignes.isEmpty()) PointagesEmptyContent()
                    else PointagesFabDialogContenu(fenetre.pointages)
            }
        }
    }
}

// Durée en minutes lue en heures : 135 → « 2 h 15 ».
private fun heures(minutes: Int): String = "${minutes / 60} h ${(minutes % 60).toString().padStart(2, '0')}"

@Composable
private fun ColumnScope.PointagesFabDialogContenu(p: PointagesFab) {
    // Totaux par activité et par salarié, du plus long au plus court.
    val parActivite = p.lignes.groupBy { it.activite }.map { (k, v) -> k to v.sumOf { it.minutesTotal } }
        .sortedWith(PointagesFabDialogContenuComparator())
    val parSalarie = p.lignes.groupBy { it.salarie }.map { (k, v) -> k to v.sumOf { it.minutesTotal } }
        .sortedWith(PointagesFabDialogContenuComparator1())
    Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(listOf(p.titre, p.numDossier).filter { it.isNotBlank() }.joinToString(" · "),
            color = Pro.texte, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("HN ${heures(p.minutesHn)} · HS ${heures(p.minutesHs)} · Total ${heures(p.minutesTotal)}",
            color = Pro.turquoise.fort, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Totaux("Par activité", parActivite, Modifier.weight(1f))
            Totaux("Par salarié", parSalarie, Modifier.weight(1f))
        }
        p.lignes.forEach { l ->
            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                Text(isoVersFr(l.date), Modifier.width(90.dp), color = Pro.discret, fontSize = 13.sp)
                Text(l.salarie, Modifier.weight(1f), color = Pro.texte, fontSize = 13.sp)
                Text(listOf(l.activite, l.complement).filter { it.isNotBlank() }.joinToString(" — "),
                    Modifier.weight(2f), color = Pro.texte, fontSize = 13.sp)
                Text(heures(l.minutesTotal), Modifier.width(70.dp), color = Pro.texte, fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
private fun Totaux(titre: String, totaux: List<Pair<String, Int>>, modifier: Modifier) {
    Column(modifier.clip(RoundedCornerShape(10.dp)).border(1.dp, Pro.bordure, RoundedCornerShape(10.dp)).padding(10.dp)) {
        Text(titre, color = Pro.discret, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        totaux.forEach { (libelle, minutes) ->
            Row(Modifier.fillMaxWidth()) {
                Text(libelle, Modifier.weight(1f), color = Pro.texte, fontSize = 13.sp)
                Text(heures(minutes), color = Pro.texte, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
