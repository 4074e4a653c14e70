/*
 * Builds the Olympe sheet form from composables that all read the current sheet from one shared
 * MutableState and write edits back through small setter helpers. Every setter replaces the whole
 * value with a modified copy instead of mutating it, so Compose sees a new state value and
 * recomposes the fields that read it. The ed flag goes to the text fields' enabled parameter. duo
 * is handed to Paire along with two field builders that each receive a Modifier.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.quaneza.telranex2.model.EtatFicheOlympe
import com.quaneza.telranex2.model.FicheOlympe
import com.quaneza.telranex2.model.ImputationsOlympe
import com.quaneza.telranex2.web.components.VChamp
import com.quaneza.telranex2.web.components.VChampDate

// Field builders of the Olympe sheet form; each edit writes a copy of the sheet back into [d].
@Composable
private fun olympeFields(ed: Boolean, d: MutableState<FicheOlympe>, duo: Boolean) {
    ChampListe("Intervention", d.value.intervention, ImputationsOlympe.interventions, ed, Modifier.fillMaxWidth()) { chooseIntervention(d, it) }
    VChamp(d.value.appareil, { setAppareil(d, it) }, Modifier.fillMaxWidth(), libelle = "N° Appareil", enabled = ed)
    // Each side lambda receives the Modifier that Paire supplies and passes it on to its field
    // builder unchanged.
    Paire(duo, { m -> firstLeftField(d,  ed, m ) }, { m -> firstRightField(d, ed, m) })
    Paire(
        duo,
        { m -> secondLeftField(d, ed, m)  },
        { m -> VChampDate(d.value.attRecuLe, { setAttRecuLe(d, it) }, modifier = m, libelle = "Att. reçu le") },
    )
}

@Composable
private fun numCommandeField(d: MutableState<FicheOlympe>, ed: Boolean, modifier: Modifier) {
    VChamp(d.value.numCommande, { d.value = d.value.copy(numCommande = it) }, modifier = modifier, libelle = "N° de commande", enabled = ed) }

@Composable
private fun dateCommandeField(d: MutableState<FicheOlympe>, modifier: Modifier) {
    VChampDate(d.value.dateCommande, { d.value = d.value.copy(dateCommande = it) }, modifier = modifier, libelle = "Date cde")
}

@Composable
private fun numPVField(d: MutableState<FicheOlympe>, ed: Boolean, modifier: Modifier) {
    VChamp(d.value.numPV, { d.value = d.value.copy(numPV = it) }, modifier = modifier, libelle = "N° PV", enabled = ed) }

@Composable
private fun datePVField(d: MutableState<FicheOlympe>, modifier: Modifier) {
    VChampDate(d.value.datePV, { d.value = d.value.copy(datePV = it) }, modifier = modifier, libelle = "Date PV")
}

private fun setCommentaire(d: MutableState<FicheOlympe>, it: String) {
    d.value = d.value.copy(commentaire = it)
}

private fun chooseEtat(d: MutableState<FicheOlympe>, i: Int) {
    // i is a position in EtatFicheOlympe.entries in declaration order, so 0 gives the first
    // constant, and an index outside 0 until entries.size throws IndexOutOfBoundsException.
    d.value = d.value.copy(etat = EtatFicheOlympe.entries[i])
}

// An empty or unparsable amount is stored as 0.0.
private fun setMontant(d: MutableState<FicheOlympe>, v: Double?) {
    // For example, 12.5 is kept as is, but null becomes 0.0, so a zero amount and a missing one
    // cannot be told apart afterwards.
    d.value = d.value.copy(montant = v ?: 0.0)
}
