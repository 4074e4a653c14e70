/*
 * Editing sections for a planning entry, each laid out inside a FlowRow. Every section reads its
 * current value through a helper (debutValue, finValue, secteurValue, activitesValue) and writes
 * through a matching setter, so on each recomposition a chip shows as selected when it equals the
 * current state.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.ActivitesPlanning
import com.quaneza.telranex2.model.SecteurPlanning
import com.quaneza.telranex2.web.components.VChamp
import com.quaneza.telranex2.web.theme.Pro

/** Pastilles de durée de 1 à 5 jours ; au-delà, la durée est affichée en texte. */
@Composable
private fun FlowRowScope.DureeSection(
    duree: Int,
    dateIso: MutableState<String>,
    dateFinIso: MutableState<String>,
) {
    Text("Durée", modifier = Modifier.width(42.dp), color = Pro.discret, fontSize = 12.sp)
    for (n in 1..5) {
        // The label is pluralised for n above 1, so 1 gives "1 jour" and 3 gives "3 jours". A chip
        // shows as selected only when duree equals n.
        Pastille("$n jour" + if (n > 1) "s" else "", duree == n, Pro.primaire) { applyDuree(dateIso, n, dateFinIso) }
    }
    // Durations above 5 have no chip, so they appear as plain text. A duration of 0 or less shows
    // neither a chip nor text.
    if (duree > 5) Text("$duree jours", color = Pro.primaire, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
}

/** Champs d'heure de début et de fin, avec des créneaux prédéfinis. */
@Composable
private fun FlowRowScope.HeureSection(debut: MutableState<String>, fin: MutableState<String>) {
    VChamp(debutValue(debut), { setDebut(debut, it) }, Modifier.width(100.dp), label = "Heure début")
    VChamp(finValue(fin), { setFin(fin, it) }, Modifier.width(100.dp), label = "Heure fin")
    // A preset shows as selected only when both the start and end strings match it exactly.
    // Clicking it sets both fields.
    listOf(Triple("Matin", "08:00", "12:00"), Triple("Après-midi", "13:30", "17:00"), Triple("Journée", "08:00", "17:00"))
        .forEach { (libelle, d, fn) ->
            Pastille(libelle, debutValue(debut) == d && finValue(fin) == fn, Pro.primaire) { setDebut(debut, d); setFin(fin, fn) }
        }
}

/** Choix du secteur ; les noms sont affichés avec une majuscule à chaque mot. */
@Composable
private fun FlowRowScope.SecteurSection(
    choix: List<SecteurPlanning>,
    secteur: MutableState<SecteurPlanning>,
) {
    for (sct in choix) {
        // For example, "ZONE NORD" becomes "Zone Nord".
        val libelle =
            sct.nom.lowercase().split(' ').joinToString(" ") { w -> w.replaceFirstChar { c -> c.uppercase() } }
        // Names match after trimming and ignoring case, so " zone nord" selects "ZONE NORD".
        Pastille(libelle, sct.nom.trim().equals(secteurValue(secteur).nom.trim(), ignoreCase = true), Pro.primaire) { setSecteur(secteur, sct) }
    }
}

/** Met à jour la première case des activités. */
private fun setPremiereActivite(activites: MutableState<ActivitesPlanning>, coche: Boolean) {
    // The flag is passed by position, so it fills the first parameter of copy.
    setActivites(activites, activitesValue(activites).copy(coche))
}
