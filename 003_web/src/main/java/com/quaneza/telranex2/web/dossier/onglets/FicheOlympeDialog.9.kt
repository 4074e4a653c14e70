/*
 * Renders an editable form for a FicheOlympe held in a MutableState, writing every keystroke back
 * as a new copy of the record. One composable lambda builds all the inputs: two Paire groups, then
 * the intervenant, the file state picked from a list and the pre-tax amount. The state list shows
 * the labels of EtatFicheOlympe.entries in enum order, so the chosen index maps straight back to
 * the matching constant; reordering the options alone would select the wrong state. The editable
 * flag is passed as actif to most inputs.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.telranex2.model.EtatFicheOlympe
import com.quaneza.telranex2.model.FicheOlympe
import com.quaneza.telranex2.web.components.VChamp
import com.quaneza.telranex2.web.components.VChampDecimal

@Composable
private fun FicheOlympeForm(
    fiche: MutableState<FicheOlympe>,
    editable: Boolean,
    duo: Boolean
) {
    // Delegating to the MutableState makes every read of d track the state, so the form recomposes
    // after any change, and every assignment replaces the whole FicheOlympe instead of changing it
    // in place.
    var d by fiche

    // Champs de la fiche ; duo place les groupes de champs cote a cote.
    val champs: @Composable (Boolean) -> Unit = { duo ->
        Paire(
            duo = duo,
            a = { mod ->
                Column(mod, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each callback copies the current record with one property replaced; d is
                    // read when the callback runs, so edits made earlier to other fields are kept.
                    VChamp(d.nom, { v -> d = d.copy(nom = v) }, Modifier.fillMaxWidth(), label = "Nom", actif = editable)
                    VChamp(d.prenom, { v -> d = d.copy(prenom = v) }, Modifier.fillMaxWidth(), label = "Pr\u00E9nom", actif = editable)
                    // A null RI number shows as an empty box, and clearing the box or typing only
                    // spaces stores null again, so "  " becomes null rather than a blank string.
                    VChamp(d.numeroRI ?: "", { v -> d = d.copy(numeroRI = v.ifBlank { null }) }, Modifier.fillMaxWidth(), label = "N\u00B0 RI", actif = editable)
                    VChamp(d.stationUIA, { v -> d = d.copy(stationUIA = v) }, Modifier.fillMaxWidth(), label = "Station / UIA", actif = editable)
                    VChamp(d.ageDossier, { v -> d = d.copy(ageDossier = v) }, Modifier.fillMaxWidth(), label = "Agence", actif = editable)
                    VChamp(d.telPortable, { v -> d = d.copy(telPortable = v) }, Modifier.fillMaxWidth(), label = "T\u00E9l. portable", actif = editable)
                }
            },
            b = { mod ->
                Column(mod, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // These second-column inputs pass no actif argument, so whether they are
                    // enabled comes from VChamp's default and not from editable.
                    VChamp(d.destination, { v -> d = d.copy(destination = v) }, Modifier.fillMaxWidth(), label = "Destination HMS")
                    VChamp(d.regDateProchConv, { v -> d = d.copy(regDateProchConv = v) }, Modifier.fillMaxWidth(), label = "Date prochaine convoc")
                    VChamp(d.regDateMotif, { v -> d = d.copy(regDateMotif = v) }, Modifier.fillMaxWidth(), label = "Date motif")
                    VChamp(d.meta, { v -> d = d.copy(meta = v) }, Modifier.fillMaxWidth(), label = "META.calculate")
                }
            },
            poidsA = 1.1f
        )
        Paire(
            duo = duo,
            a = { mod ->
                Column(mod, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    VChamp(d.turbar, { v -> d = d.copy(turbar = v) }, Modifier.fillMaxWidth(), label = "Tel gratuit x7/7j", actif = editable)
                    // Applies the same blank-to-null rule as the RI number, this time to
                    // numeroFicheRI.
                    VChamp(d.numeroFicheRI ?: "", { v -> d = d.copy(numeroFicheRI = v.ifBlank { null }) }, Modifier.fillMaxWidth(), label = "Assur\u00E9 Ou Date HMS", actif = editable)
                    VChamp(d.regGain, { v -> d = d.copy(regGain = v) }, Modifier.fillMaxWidth(), label = "Gain", actif = editable)
                    // The label asks for JJ.MM.AA, but the text is stored exactly as typed, since
                    // nothing in this callback checks its format.
                    VChamp(d.dateOuverture, { v -> d = d.copy(dateOuverture = v) }, Modifier.fillMaxWidth(), label = "Date d'ouverture (JJ.MM.AA)", actif = editable)
                }
            },
            b = { mod ->
                Column(mod, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Like the other second-column inputs, these three leave actif at VChamp's
                    // default.
                    VChamp(d.regInput, { v -> d = d.copy(regInput = v) }, Modifier.fillMaxWidth(), label = "REG pour AL")
                    VChamp(d.regDateNextTemp, { v -> d = d.copy(regDateNextTemp = v) }, Modifier.fillMaxWidth(), label = "REGN date temporaire")
                    VChamp(d.regSumTemp, { v -> d = d.copy(regSumTemp = v) }, Modifier.fillMaxWidth(), label = "REGN somme temporaire")
                }
            }
        )
        VChamp(
            value = d.intervenant,
            onValueChange = { d = d.copy(intervenant = it) },
            modifier = Modifier.fillMaxWidth(),
            actif = editable,
            label = "Intervenant"
        )
        ChampListe(
            libelle = "\u00C9tat dossier",
            valeur = d.etat.libelle,
            options = EtatFicheOlympe.entries.map { it.libelle },
            actif = editable,
            modifier = Modifier.fillMaxWidth(),
            onChoix = { i -> d = d.copy(etat = EtatFicheOlympe.entries[i]) }
        )
        VChampDecimal(
            valeur = d.montantHT,
            onChange = { d = d.copy(montantHT = it) },
            modifier = Modifier.fillMaxWidth(),
            actif = editable,
            label = "Montant HT (\u20AC)"
        )
    }

    Column(Modifier.fillMaxWidth()) {
        // Both branches call the same lambda and differ only in the flag, true in the wide layout
        // and false otherwise, which is passed on to each Paire.
        if (duo) {
            Row(Modifier.fillMaxWidth()) {
                Column(Modifier.fillMaxWidth()) {
                    champs(true)
                }
            }
        } else {
            Column(Modifier.fillMaxWidth()) {
                champs(duo)
            }
        }
    }
}
