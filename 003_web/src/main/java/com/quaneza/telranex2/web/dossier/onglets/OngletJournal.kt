/*
 * Renders the journal tab of a dossier, choosing one screen from the loading state: a spinner, an
 * error with a retry button, an empty message, or the loaded view. The loaded view stacks two
 * panes of equal height split by a 1 dp rule. The top pane is a scrollable list of events grouped
 * by date, with a count summary. The bottom pane shows the event held in detail. Picking a row
 * only sends its id through onChoisir, and the caller decides which detail comes back, which in
 * turn sets the highlighted row.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.EvenementJournal
import com.quaneza.telranex2.presentation.Chargement
import com.quaneza.telranex2.presentation.DetailJournal
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.components.isoVersFr
import com.quaneza.telranex2.web.theme.Pro

@Composable
fun OngletJournal(
    evenements: List<EvenementJournal>, chargement: Chargement,
    onRecharger: () -> Unit, detail: DetailJournal?, onChoisir: (Long) -> Unit,
) {
    // NonCharge and EnCours share the same spinner, so a first load and a reload look identical.
    when (chargement) {
        Chargement.NonCharge, Chargement.EnCours -> Column(
            Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(color = Pro.gris.fort)
            Spacer(Modifier.height(12.dp))
            Text("Chargement du journal…", color = Pro.discret)
        }
        is Chargement.Erreur -> Column(
            Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Le journal n'a pas pu être chargé : ${chargement.message}", color = Pro.rouge.fort)
            Spacer(Modifier.height(12.dp))
            // Retry only calls onRecharger; this view keeps no state of its own to reset.
            VBouton("Réessayer", onRecharger)
        }
        // An empty loaded list shows only a message, so neither the list pane nor the detail pane
        // is built.
        Chargement.Charge -> if (evenements.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Aucun événement pour ce dossier.", color = Pro.discret)
            }
        } else Column(Modifier.fillMaxSize()) {
            // One scroll state drives both the list's verticalScroll and the IndicateurSuite
            // overlay, so both must keep reading this same instance.
            val défilement = rememberScrollState()
            // This box and the detail pane both take weight(1f), so each gets half the height left
            // after the divider.
            Box(Modifier.fillMaxWidth().weight(1f), Alignment.TopStart) {
                Column(
                    Modifier.fillMaxSize().verticalScroll(défilement).padding(horizontal = 16.dp, vertical = 12.dp),
                ) {
                    // Level 1 counts as an alert and level 2 as "à surveiller". Any other level
                    // adds only to the total: 5 events with two at level 1 and one at level 2 show
                    // "5 événements", "2 alertes", "1 à surveiller".
                    val alertes = evenements.count { it.niveau == 1 }
                    val aSurveiller = evenements.count { it.niveau == 2 }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            "${evenements.size} événement${if (evenements.size > 1) "s" else ""}",
                            color = Pro.texte, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        )
                        if (alertes > 0) Etiquette(
                            "$alertes alerte${if (alertes > 1) "s" else ""}", Pro.rouge,
                        )
                        if (aSurveiller > 0) Etiquette("$aSurveiller à surveiller", Pro.ambre)
                    }
                    Spacer(Modifier.height(14.dp))
                    // groupBy keeps each date in the order it first appears and keeps events in
                    // list order, so the headers follow the incoming order without sorting.
                    for ((date, duJour) in evenements.groupBy { it.date }) {
                        Text(
                            isoVersFr(date), Modifier.padding(bottom = 6.dp),
                            color = Pro.discret, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        )
                        duJour.forEachIndexed { i, e ->
                            val dernier = (i == duJour.lastIndex)
                            // With no detail the left side is null, so no row is highlighted.
                            val choisi = detail?.idEvenement == e.id
                            // Rappel de sélection mémorisé pour cet événement.
                            val sélectionner = remember(onChoisir, e) { { onChoisir(e.id) } }
                            Evenement(e, dernier, choisi, sélectionner)
                        }
                        Spacer(Modifier.height(12.dp))
                    }
                }
                // The indicator is drawn over the bottom edge of the list, inside the same box.
                IndicateurSuite(défilement, Modifier.align(Alignment.BottomCenter))
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(Pro.bordure))
            val évén = detail
            // Une seule fois par changement de détail.
            val passerEnDetail: () -> Unit = remember(detail, onChoisir) {
                { detail?.let { onChoisir(it.idEvenement) } }
            }
            // The detail pane may receive null. In that case its callback does nothing. Otherwise
            // it sends the shown event's id back through onChoisir.
            DetailEvenementVue(évén, Modifier.fillMaxWidth().weight(1f), passerEnDetail)
        }
    }
}

//  Événement
private val EMAIL = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")
