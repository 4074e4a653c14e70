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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.quaneza.telranex2.web.theme.Pro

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
                    // These second-column inputs also pass editable as actif, so whether they are
                    // enabled follows editable.
                    VChamp(d.destination, { v -> d = d.copy(destination = v) }, Modifier.fillMaxWidth(), label = "Destination HMS", actif = editable)
                    VChamp(d.regDateProchConv, { v -> d = d.copy(regDateProchConv = v) }, Modifier.fillMaxWidth(), label = "Date prochaine convoc", actif = editable)
                    VChamp(d.regDateMotif, { v -> d = d.copy(regDateMotif = v) }, Modifier.fillMaxWidth(), label = "Date motif", actif = editable)
                    VChamp(d.meta, { v -> d = d.copy(meta = v) }, Modifier.fillMaxWidth(), label = "META.calculate", actif = editable)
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
                    // Like the other second-column inputs, these three pass editable as
                    // actif.
                    VChamp(d.regInput, { v -> d = d.copy(regInput = v) }, Modifier.fillMaxWidth(), label = "REG pour AL", actif = editable)
                    VChamp(d.regDateNextTemp, { v -> d = d.copy(regDateNextTemp = v) }, Modifier.fillMaxWidth(), label = "REGN date temporaire", actif = editable)
                    VChamp(d.regSumTemp, { v -> d = d.copy(regSumTemp = v) }, Modifier.fillMaxWidth(), label = "REGN somme temporaire", actif = editable)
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

// Moved from FicheOlympeDialog.kt (h7): the other copy of FicheOlympeDialog / FicheOlympeForm, over fields no model of this program has.
/*
 * Shows a modal dialog for viewing or editing a FicheOlympe, split into Client, Intervention and
 * Commande panels. FicheOlympeDialog puts the form in a fixed-width card, and FicheOlympeForm
 * keeps a working copy of the record in Compose state that the text fields replace on every
 * keystroke. The caller sees the copy only through onValider or onOuvrirCommande; closing or
 * cancelling drops it. The panels sit side by side or stack vertically depending on the width
 * available, and read-only mode locks the fields and hides the validate button.
 */


/**
 * FicheOlympe — 3 volets : Client / Intervention / Commande.
 *
 * Les volets s'affichent côte à côte quand la fenêtre est large, sinon l'un
 * sous l'autre avec leurs champs sur deux colonnes.
 */


/**
 * Disabling the platform default width lets the card keep its own 1240dp width. Dismissing the
 * dialog from outside calls onFermer, just as the close icon does, so no edits are returned.
 */
@Composable
fun FicheOlympeDialog(
    initial: FicheOlympe,
    onFermer: () -> Unit,
    onValider: (FicheOlympe) -> Unit,
    onOuvrirCommande: (FicheOlympe) -> Unit,
    lectureSeule: Boolean = false,
) = Dialog(onDismissRequest = onFermer, properties = DialogProperties(usePlatformDefaultWidth = false)) {
    // The width is fixed, but the height is only capped at 820dp, so a short form shrinks the card
    // and a long one scrolls inside it.
    val w = 1240.dp
    val h = 820.dp
    Card(
        modifier = Modifier.width(w).heightIn(max = h),
        shape = RoundedCornerShape(0.dp),
        elevation = 18.dp,
        backgroundColor = Color(0xFFF5F6F8)
    ) {
        FicheOlympeForm(initial, onFermer, onValider, onOuvrirCommande, lectureSeule)
    }
}

@Composable
private fun FicheOlympeForm(
    initial: FicheOlympe,
    onFermer: () -> Unit,
    onValider: (FicheOlympe) -> Unit,
    onOuvrirCommande: (FicheOlympe) -> Unit,
    lectureSeule: Boolean,
) {
    // Keying remember on initial resets the working copy, and drops any pending edits, whenever
    // the caller passes a different record. Each edit stores a new copy, so initial stays
    // untouched and can be compared to detect changes.
    var d by remember(initial) { mutableStateOf(initial) }
    val ed = !lectureSeule

    // duo = true : le volet occupe toute la largeur et répartit ses champs sur deux colonnes.
    val client: @Composable (Boolean) -> Unit = { duo ->
        Column(Modifier.fillMaxWidth().background(Color.White).padding(14.dp)) {
            Text("Client", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // With duo the field takes half the panel width, for example 0.5 of the full-width
            // stacked panel. Otherwise it fills its third of the row.
            OutlinedTextField(
                value = d.ProForme,
                onValueChange = { d = d.copy(ProForme = it) },
                readOnly = !ed,
                label = { Text("Forme") },
                modifier = Modifier.fillMaxWidth(if (duo) 0.5f else 1f)
            )
        }
    }
    val intervention: @Composable (Boolean) -> Unit = { duo ->
        Column(Modifier.fillMaxWidth().background(Color.White).padding(14.dp)) {
            Text("Intervention", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                readOnly = !ed,
                value = d.ProStatut,
                onValueChange = { d = d.copy(ProStatut = it) },
                label = { Text("Statut") },
                modifier = Modifier.fillMaxWidth(if (duo) 0.5f else 1f)
            )
        }
    }
    val commande: @Composable (Boolean) -> Unit = { duo ->
        Column(Modifier.fillMaxWidth().background(Color.White).padding(14.dp)) {
            Text("Commande", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = d.numOlympe.orEmpty(),
                onValueChange = { d = d.copy(numOlympe = it.ifBlank { null }) },
                readOnly = !ed,
                label = { Text("N° Olympe") },
                modifier = Modifier.fillMaxWidth(if (duo) 0.5f else 1f)
            )
        }
    }

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The card asks for 1240dp, so this is true unless the incoming constraints squeeze the
        // card below 1100dp, in which case the panels stack.
        val large = maxWidth >= 1100.dp
        Column(Modifier.fillMaxWidth()) {
            // ─── Header noir épuré ─────────────────────────────
            Box(
                Modifier.fillMaxWidth().background(Color(0xFF0E1116))
                    .padding(horizontal = 22.dp, vertical = 14.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.weight(1f)) {
                        Text(d.numOlympe ?: "Nouvelle fiche", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Color.White)
                        Spacer(Modifier.height(2.dp))
                        Text(d.ProForme, fontSize = 12.sp, color = Color.White.copy(alpha = 0.85f))
                    }
                    Spacer(Modifier.width(10.dp))
                    // A blank status is only displayed as FicheOlympe.S_ATTENTE. The record itself
                    // keeps the blank value.
                    Text(d.ProStatut.ifBlank { FicheOlympe.S_ATTENTE }, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
                    Spacer(Modifier.width(16.dp))
                    IconButton(onClick = onFermer, modifier = Modifier.size(32.dp)) {
                        Icon(Icons.Default.Close, null, tint = Color.White, modifier = Modifier.size(18.dp))
                    }
                }
            }

            // ─── Contenu scrollable ─────────────────────────────
            Column(
                Modifier.fillMaxWidth().weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
            ) {
                if (large) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Equal weights split the row into three equal panels after the two 12dp
                        // gaps.
                        Box(Modifier.weight(1f)) { client(false) }
                        Box(Modifier.weight(1f)) { intervention(false) }
                        Box(Modifier.weight(1f)) { commande(false) }
                    }
                } else {
                    client(true)
                    Spacer(Modifier.height(12.dp))
                    intervention(true)
                    Spacer(Modifier.height(12.dp))
                    commande(true)
                }
            }

            // ─── Pied de page ───────────────────────────────
            Divider()
            Row(
                Modifier.fillMaxWidth().background(Color.White)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The current working copy is passed here, including edits that were never
                // validated. The button also stays available in read-only mode.
                TextButton(onClick = { onOuvrirCommande(d) }) { Text("Ouvrir la commande") }
                // This compares by value against initial, so typing a change and then reverting it
                // hides the label again.
                if (d != initial) Text("Modifiée", fontSize = 12.sp, color = Color.Gray)
                Spacer(Modifier.weight(1f))
                // Cancelling only closes. The working copy lives in this composable and is lost
                // with it.
                TextButton(onClick = onFermer) { Text("Annuler") }
                Spacer(Modifier.width(8.dp))
                // Only this button hands the edited copy to the caller for saving.
                if (!lectureSeule) Button(onClick = { onValider(d) }) { Text("Valider") }
            }
        }
    }
}


// Moved from FicheOlympeDialog.6/.7/.8 (h7): setters of fields no FicheOlympe model has (reference, commentaire, complementImputation).
// Mises à jour des champs référence et commentaire de la fiche.
private fun fosReference(d: MutableState<FicheOlympe>, v: String) { d.value = d.value.copy(reference = v) }

/**
 * Replaces the state with a copy whose commentaire is v and keeps the other edited fields.
 */
private fun fosCommentaire(d: MutableState<FicheOlympe>, v: String) { d.value = d.value.copy(commentaire = v) }

private fun setCommentaire(formState: MutableState<FicheOlympe>, it: String) {
    setFormOlympe(formState, formOlympe(formState).copy(commentaire = it))
}

private fun setComplement(formState: MutableState<FicheOlympe>, v: String) {
    // The copy updates complementImputation, not a property named complement.
    setFormOlympe(formState, formOlympe(formState).copy(complementImputation = v))
}

private fun setCommentaireOlympe(d: MutableState<FicheOlympe>, it: String) {
    d.value = d.value.copy(commentaire = it)
}
