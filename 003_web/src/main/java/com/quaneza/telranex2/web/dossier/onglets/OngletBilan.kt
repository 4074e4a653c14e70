/*
 * Renders the report tab of a case file. While the reports are loading, or after a load error, it
 * shows only a spinner or an error with a retry button; once loaded it shows a fixed-width list of
 * reports beside an edit form for the selected one. Selection is keyed by numeroReinjection, not
 * by list position. The form never mutates its BilanIntervention: every edit goes up through
 * onModifier as a function from the current report to an updated copy, so the caller owns the
 * state and applies each change to its latest value.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaneza.telranex2.model.BilanIntervention
import com.quaneza.telranex2.presentation.Chargement
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.components.isoVersFr
import com.quaneza.telranex2.web.theme.VColors
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.components.VBoutonIcone
import com.quaneza.telranex2.web.components.VChamp
import com.quaneza.telranex2.web.components.VChampDecimal
import com.quaneza.telranex2.web.components.VChampEntier
import com.quaneza.telranex2.web.components.VInterrupteur
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import com.quaneza.telranex2.model.DocumentsTransmis
import com.quaneza.telranex2.web.components.TitreBloc
import androidx.compose.runtime.remember
import com.quaneza.telranex2.web.components.VSection
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import com.quaneza.telranex2.model.Renforts
import com.quaneza.telranex2.model.ReceptionTravaux
import com.quaneza.telranex2.web.components.VCase
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.Construction
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.Summarize
import androidx.compose.material.icons.outlined.Vaccines
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.layout.ContentScale
import com.quaneza.telranex2.model.Signature
import com.quaneza.telranex2.web.components.rememberImageBase64
import kotlin.collections.toMutableList

@Composable
fun OngletBilan(
    chargement: Chargement,
    onRecharger: () -> Unit,
    bilans: List<BilanIntervention>,
    selection: Int,
    onSelection: (Int) -> Unit,
    onModifier: ((BilanIntervention) -> BilanIntervention) -> Unit,
    onSupprimer: () -> Unit,
    onCopieDevis: () -> Unit,
) {
    // The early returns keep the list and form out of composition until chargement is Charge, and
    // NonCharge and EnCours share the same spinner.
    when (chargement) {
        Chargement.NonCharge, Chargement.EnCours -> {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = VColors.vert)
                Spacer(Modifier.height(12.dp))
                Text("Chargement des bilans…", color = VColors.encreDouce)
            }
            return
        }
        is Chargement.Erreur -> {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Les bilans n'ont pas pu être chargés : ${chargement.message}", color = VColors.rougeVif)
                Spacer(Modifier.height(12.dp))
                // Retry only calls onRecharger; this tab never changes chargement itself.
                VBouton("Réessayer", onRecharger)
            }
            return
        }
        Chargement.Charge -> Unit
    }

    Row(Modifier.fillMaxSize()) {
        Column(Modifier.width(280.dp).fillMaxHeight().padding(8.dp)) {
            // A card is highlighted when its numeroReinjection equals selection, and clicking
            // passes that number, not the index, to onSelection, so two reports with the same
            // number would both appear selected.
            bilans.forEach { b ->
                val sel = b.numeroReinjection == selection
                Column(
                    Modifier.fillMaxWidth().padding(bottom = 8.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (sel) VColors.vert.copy(alpha = 0.08f) else VColors.panneau)
                        .border(if (sel) 2.dp else 1.dp, if (sel) VColors.vert else VColors.bordure, RoundedCornerShape(12.dp))
                        .clickable { onSelection(b.numeroReinjection) }
                        .padding(12.dp)
                ) {
                    Row {
                        Text("Réinjection N°", color = VColors.rouge, fontWeight = FontWeight.Bold)
                        Text("  ${b.numeroReinjection}", color = VColors.rouge, fontWeight = FontWeight.Bold)
                        Text("    Le ${isoVersFr(b.date)}")
                    }
                    Spacer(Modifier.height(10.dp))
                    Row {
                        Text("Demandeur", modifier = Modifier.width(90.dp))
                        Text(b.demandeur)
                    }
                }
            }
            // The weighted spacer takes the leftover height so the delete button sits at the
            // bottom of the column.
            Spacer(Modifier.weight(1f))
            // Deletion acts on whatever the caller holds as selected; the button is disabled only
            // when the list is empty.
            VBouton("Supprimer bilan select", onSupprimer, Modifier.fillMaxWidth(), Icons.Outlined.Delete, VColors.rougeVif, actif = bilans.isNotEmpty())
        }
        // If selection matches no report, for example with an empty list or a number that is no
        // longer present, the placeholder text is shown instead of the form.
        val b = bilans.firstOrNull { it.numeroReinjection == selection }
        if (b == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Aucun bilan pour ce dossier.") }
        } else {
            // weight(1f) lets the form take the width left after the 280 dp list.
            FormulaireBilan(b, onModifier, onCopieDevis, Modifier.weight(1f))
        }
    }
}

/*
 * Renders one intervention report as a single vertically scrolling Compose form. Every input reads
 * its value from the immutable BilanIntervention and, on change, hands onModifier a function that
 * copies the report with one property replaced; applying that function is left to the caller. The
 * form keeps no state of its own apart from the scroll position, so it only shows a change once
 * the caller supplies the updated report. The sub-blocks below get the same report and callback,
 * and onCopieDevis only reaches ProcesVerbal.
 */
// Formulaire d'un bilan : procédures, tiges, injection, renforts, procès-verbal et signatures.
@Composable
private fun FormulaireBilan(
    b: BilanIntervention,
    onModifier: ((BilanIntervention) -> BilanIntervention) -> Unit,
    onCopieDevis: () -> Unit,
    modifier: Modifier,
) = Column(
    modifier
        .fillMaxHeight()
        .verticalScroll(rememberScrollState())
        .padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
) {
    // Le détail du bilan n'a pas pu être lu : on le signale.
    if (!b.detailCharge) {
        // The warning appears only when detailCharge is false. The fields below are still drawn,
        // with whatever values the report holds.
        Text(
            "Le détail de ce bilan n'a pas pu être lu sur portail-client.example : seuls le n°, la date et " +
                "le demandeur sont affichés.",
            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(VColors.orange.copy(alpha = 0.12f)).padding(10.dp),
            color = VColors.encre, fontSize = 13.sp,
        )
    }
    // 1re ligne : Procédures + signé + numéro de réinjection.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The field is read-only. Its weight of 1 lets it take the width left over by the
        // fixed-size items on this row.
        VChamp(b.procedures, { v -> onModifier { it.copy(procedures = v) } },
            Modifier.weight(1f), actif = false, libelle = "Procédure(s) utilisée(s) – Réf.")
        Spacer(Modifier.width(6.dp))
        // Bouton sans action pour l'instant.
        VBoutonIcone(Icons.Filled.Menu, onClick = {}, description = "Choisir les procédures",
            modifier = Modifier.padding(top = 8.dp))
        Spacer(Modifier.width(40.dp))
        Text("Bilan signé par le client", fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(end = 12.dp))
        // Each control passes a transform rather than a finished copy of b. This lets the caller
        // apply the change to the report it holds at that moment instead of to the b captured
        // here.
        VInterrupteur(b.signe, { v -> onModifier { it.copy(signe = v) } })
        Spacer(Modifier.width(40.dp))
        Text("Réinjection N°", color = VColors.rouge, fontWeight = FontWeight.Bold)
        // The reinjection number is plain text with no update path. The leading spaces only
        // separate it visually from its label.
        Text("    ${b.numeroReinjection}", color = VColors.rouge, fontWeight = FontWeight.Bold)
    }
    // 2e ligne : tiges.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Tiges changées", Modifier.padding(end = 16.dp))
        VInterrupteur(b.tigesChangees, { v -> onModifier { it.copy(tigesChangees = v) } })
        Spacer(Modifier.width(24.dp))
        // The quantity, diameter, steel grade and torque fields stay editable whatever the
        // tigesChangees switch says. Nothing here ties them to it.
        VChampEntier(b.quantiteTiges, { v -> onModifier { it.copy(quantiteTiges = v) } },
            Modifier.width(90.dp), libelle = "Quantité")
        Spacer(Modifier.width(12.dp))
        // decimales = 0 makes the diameter entry a whole number, even though it goes through the
        // decimal field. The torque field below does the same.
        VChampDecimal(b.diametreTiges, { v -> onModifier { it.copy(diametreTiges = v) } },
            Modifier.width(90.dp), decimales = 0, libelle = "Ø")
        Spacer(Modifier.width(12.dp))
        VChamp(b.qualiteAcier, { v -> onModifier { it.copy(qualiteAcier = v) } },
            Modifier.width(170.dp), libelle = "Qualité acier")
        Spacer(Modifier.width(12.dp))
        VChampDecimal(b.coupleNm, { v -> onModifier { it.copy(coupleNm = v) } },
            Modifier.width(110.dp), decimales = 0, libelle = "Couple (N.m)")
    }
    // « Analyse corrective » : bouton sans action pour l'instant.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
        VBouton("Analyse corrective", {}, icone = Icons.Outlined.VerifiedUser,
            couleur = VColors.rougeClair, couleurTexte = VColors.encreDouce)
    }
    // Zone « Injection ».
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Weights of 1 and 1.35 split the row after the 8 dp gap. The right column gets 1.35 /
        // 2.35, about 57 percent of the remaining width.
        Injection(b, onModifier, Modifier.weight(1f))
        // Volume de pâte + Renforts empilés, côte à côte avec l'injection.
        Column(Modifier.weight(1.35f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            VolumePate(b, onModifier)
            // RenfortsBloc sees only the list and returns a list-to-list function. That function
            // is applied to it.renforts of the report being updated, not to the b.renforts
            // captured at render time.
            RenfortsBloc(b.renforts) { maj -> onModifier { it.copy(renforts = maj(it.renforts)) } }
        }
    }
    // Procès-verbal puis signatures.
    ProcesVerbal(b, onModifier, onCopieDevis)
    // The signatures get only the report, with no callback, so they cannot write anything back
    // through this form.
    VSection("Signatures", icone = Icons.Outlined.Draw, accent = VColors.bleu) { signaturesColumnContent(b) }
}

/*
 * Renders the block of documents handed to the client: eight checkboxes in two equal-width rows of
 * four, then a text field for other documents. No edit changes `d` directly; each one passes
 * `onModifier` a function from document to document, built with `copy`, and the caller applies it
 * to the document it holds.
 */
// Block listing the documents transmitted to the client: two rows of checkboxes
// and a free-text field for the other documents.
@Composable
private fun DocumentsTransmisBloc(
    d: DocumentsTransmis,
    onModifier: ((DocumentsTransmis) -> DocumentsTransmis) -> Unit,
) {
    TitreBloc("Documents transmis au client", modifier = Modifier.padding(bottom = 8.dp))

    // One checkbox bound to a field of DocumentsTransmis through `set`.
    @Composable
    fun case(
        value: Boolean,
        label: String,
        set: DocumentsTransmis.(Boolean) -> DocumentsTransmis,
        modifier: Modifier,
    ) {
        Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
            // The update is built from the `doc` that `onModifier` supplies rather than from `d`,
            // so the caller chooses which document it applies to.
            Checkbox(checked = value, onCheckedChange = { checked -> onModifier { doc -> doc.set(checked) } })
            Text(label, style = MaterialTheme.typography.bodySmall)
        }
    }

    // Every cell has weight 1f, so the four share the row width minus three 10 dp gaps equally.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each setter changes one field only; for example, unticking "Bilan" sends `doc.copy(bilan
        // = false)` and keeps the other seven flags.
        case(d.demandeInfos, "Demande d'infos", { copy(demandeInfos = it) }, Modifier.weight(1f))
        case(d.noteDeCalcul, "Note de calcul", { copy(noteDeCalcul = it) }, Modifier.weight(1f))
        case(d.procedure, "Procédure", { copy(procedure = it) }, Modifier.weight(1f))
        case(d.bilan, "Bilan", { copy(bilan = it) }, Modifier.weight(1f))
    }
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Same layout and update pattern as the first row, covering the remaining four flags.
        case(d.fds, "FDS", { copy(fds = it) }, Modifier.weight(1f))
        case(d.ccpu, "CCPU", { copy(ccpu = it) }, Modifier.weight(1f))
        case(d.qmosQs, "QMOS / QS", { copy(qmosQs = it) }, Modifier.weight(1f))
        case(d.autres, "Autres", { copy(autres = it) }, Modifier.weight(1f))
    }
    Spacer(Modifier.height(8.dp))
    // Each text change replaces only `autresListe`, through the same `onModifier` route as the
    // checkboxes.
    VChamp(
        d.autresListe,
        { v -> onModifier { doc -> doc.copy(autresListe = v) } },
        Modifier.fillMaxWidth(),
        libelle = "Autres documents",
    )
}

/*
 * Draws the Injection section of an intervention report: one row per paste reference, then the
 * bâton quantity and lot number, then three pressure readings in bar. No field is changed in
 * place. Each field instead hands onModifier a function that rebuilds the BilanIntervention with
 * copy, starting from the value it receives. So an edit works on the state given at call time, not
 * on the b captured when the row was drawn.
 */
@Composable
fun Injection(b: BilanIntervention, onModifier: ((BilanIntervention) -> BilanIntervention) -> Unit, modifier: Modifier = Modifier) {
    VSection("Injection", modifier) {
        // -- Références pâtes --
        b.referencesPate.forEachIndexed { i, ref ->
            Row(
                modifier = Modifier.padding(vertical = 3.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // The callback is remembered per onModifier and index i, so a row keeps one lambda
                // across recompositions but gets a new one when its position changes. An edit
                // copies the list and replaces only slot i: ["A","B"] with v="C" at i=1 gives
                // ["A","C"].
                VChamp(
                    valeur = ref,
                    onChange = remember(onModifier, i) {
                        { v: String ->
                            onModifier { it.copy(referencesPate = it.referencesPate.toMutableList().apply { set(i, v) }) }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    libelle = "Référence pâte ${i + 1}"
                )
                Spacer(Modifier.width(12.dp))
                VBoutonIcone(
                    icone = Icons.Filled.Menu,
                    // No action bound to this button
                    onClick = remember { { } },
                    description = "Choisir une pâte"
                )
                Spacer(Modifier.width(8.dp))
                VBoutonIcone(
                    icone = Icons.Outlined.Delete,
                    onClick = remember(onModifier, i) {
                        {
                            // Deletion keeps every entry except the one at i, so [A,B,C] with i=1
                            // becomes [A,C]. The rows after it shift down one index, and because i
                            // is a remember key, their callbacks are rebuilt to point at their new
                            // positions.
                            onModifier { it.copy(referencesPate = it.referencesPate.filterIndexed { index, _ -> index != i }) }
                        }
                    },
                    couleur = VColors.rougeClair,
                    description = "Effacer"
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // -- Quantité de bâtons + n° de lot --
        Row(
            modifier = Modifier.padding(vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The integer field reports an Int?, and a null value is stored as is, which leaves
            // quantiteBatons unset rather than zero.
            VChampEntier(
                valeur = b.quantiteBatons,
                onChange = remember(onModifier) { { v: Int? -> onModifier { it.copy(quantiteBatons = v) } } },
                modifier = Modifier.weight(1f),
                libelle = "Quantité de bâtons injectés"
            )
            VChamp(
                valeur = b.numeroLot,
                onChange = remember(onModifier) { { v: String -> onModifier { it.copy(numeroLot = v) } } },
                modifier = Modifier.weight(1f),
                libelle = "N° de lot"
            )
        }
        val perteBar = b.perteChargePremierBatonBar
        // Each pressure line writes a nullable Double back to its own field. These lambdas take no
        // index, so they are keyed on onModifier alone.
        LigneBar("Perte de charge au 1er baton", perteBar, remember(onModifier) { { v: Double? -> onModifier { it.copy(perteChargePremierBatonBar = v) } } })
        LigneBar("Pression de service", b.pressionServiceBar, remember(onModifier) { { v: Double? -> onModifier { it.copy(pressionServiceBar = v) } } })
        LigneBar("Pression d'huile max au Manomètre", b.pressionHuileMaxBar, remember(onModifier) { { v: Double? -> onModifier { it.copy(pressionHuileMaxBar = v) } } })
    }
}

/*
 * Renders an editable form for a Renforts value in Compose: eight counted cells in three rows,
 * then a free-text field and an optional number. No field changes r directly. Each edit is sent to
 * onModifier as a function from Renforts to Renforts, so the caller applies it to whatever state
 * it holds, and r is only read for display. Counted cells go through the local cellule helper,
 * while the last row builds its updates inline.
 */
// Lays out the "renforts" block: rows of counted fields, a free-text field and a number field.
@Composable
fun ColumnScope.RenfortsBloc(r: Renforts, onModifier: ((Renforts) -> Renforts) -> Unit) {
    /**
     * Cellule « Renforts » : la [valeur] au-dessus, le [label] en sous-titre gris en dessous.
     * [maj] construit, pour une nouvelle valeur, la mise à jour à transmettre à onModifier.
     */
    @Composable
    fun cellule(label: String, valeur: Int, maj: (Int) -> (Renforts) -> Renforts, modifier: Modifier) {
        Column(modifier) {
            // An emptied field reports null, which is stored as 0 here; for example, clearing «
            // Barreaux » yields x.copy(barreaux = 0).
            VChampEntier(valeur, { v -> onModifier(maj(v ?: 0)) }, Modifier.fillMaxWidth())
            BasicText(label, style = TextStyle(color = Color.Gray))
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // The update builders capture nothing from the composition, so remember without keys keeps
        // one instance per cell across recompositions.
        cellule("Collier de retenue", r.collierRetenue, remember { { v: Int -> { x: Renforts -> x.copy(collierRetenue = v) } } }, Modifier.weight(1f))
        cellule("Crapot(s)", r.crapots, remember { { v: Int -> { x: Renforts -> x.copy(crapots = v) } } }, Modifier.weight(1f))
        cellule("Syst. maintien", r.systemeMaintien, remember { { v: Int -> { x: Renforts -> x.copy(systemeMaintien = v) } } }, Modifier.weight(1f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        cellule("Jeu de crapots", r.jeuCrapots, remember { { v: Int -> { x: Renforts -> x.copy(jeuCrapots = v) } } }, Modifier.weight(1f))
        cellule("Barreaux", r.barreaux, remember { { v: Int -> { x: Renforts -> x.copy(barreaux = v) } } }, Modifier.weight(1f))
        cellule("Demi collier", r.demiCollier, remember { { v: Int -> { x: Renforts -> x.copy(demiCollier = v) } } }, Modifier.weight(1f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        cellule("Support", r.support, remember { { v: Int -> { x: Renforts -> x.copy(support = v) } } }, Modifier.weight(1f))
        cellule("Étrier", r.etrier, remember { { v: Int -> { x: Renforts -> x.copy(etrier = v) } } }, Modifier.weight(1f))
        // The weighted spacer fills the third column, so the two cells keep the same width as the
        // cells in the rows above.
        Spacer(Modifier.weight(1f))
    }
    Row(
        modifier = Modifier.padding(top = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // These lambdas capture onModifier, so they are remembered keyed on it and rebuilt when
        // the caller passes a new one. Weights 2 and 1 give the text field two thirds of the row
        // width after spacing.
        VChamp(
            r.autre, remember(onModifier) { { v: String -> onModifier { x -> x.copy(autre = v) } } },
            Modifier.weight(2f),
            libelle = "Autre",
        )
        // Unlike the counted cells, this field keeps null, so autreNombre can stay empty instead
        // of becoming 0.
        VChampEntier(
            r.autreNombre, remember(onModifier) { { v: Int? -> onModifier { x -> x.copy(autreNombre = v) } } },
            Modifier.weight(1f),
            libelle = "Nombre",
        )
    }
}

/*
 * Renders the "Procès-verbal" part of an intervention report as a Compose form. It reads every
 * displayed value from the given BilanIntervention. It never changes that object. Each widget
 * instead reports an edit as a function that copies a bilan with one field replaced. That function
 * is handed to onModifier, and the caller decides when to apply it and to which state. Nested
 * document edits are lifted into the same shape, so every change reaches the caller through the
 * single onModifier channel.
 */
// === Procès-verbal ===

// Chaque modification est transmise sous forme de fonction appliquée au bilan courant.
@Composable
private fun ProcesVerbal(
    b: BilanIntervention,
    onModifier: ((BilanIntervention) -> BilanIntervention) -> Unit,
    onCopieDevis: () -> Unit,
) {
    // Every callback below builds its copy from `it`, the bilan the caller supplies when applying
    // it, never from the captured `b`. If the caller applies queued edits in turn to its latest
    // value, two edits made before a recomposition both survive. Copying from `b` would let the
    // second one erase the first.
    // Le bouton de l'en-tête recopie le bilan vers un nouveau devis (action laissée à l'appelant).
    VSection("Procès-verbal", entete = {
        VBouton("Copie devis", onCopieDevis, icone = Icons.Outlined.ContentCopy, couleur = VColors.vert)
    }) {
        VChamp(valeur = b.pvDesignationTravaux, onChange = { v -> onModifier { it.copy(pvDesignationTravaux = v) } },
            modifier = Modifier.fillMaxWidth(), lignes = 6, libelle = "Désignation des travaux")
        Spacer(Modifier.height(16.dp))
        // The question text has weight(1f), so it takes whatever width the toggle and the 190dp
        // trailing spacer leave. Long text wraps instead of pushing the toggle out of the row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Des aléas ont-ils été rencontrés au cours de l'intervention (si oui, lesquels) :",
                modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
            VInterrupteur(b.aleas, { v -> onModifier { it.copy(aleas = v) } })
            Spacer(Modifier.width(190.dp))
        }
        Spacer(Modifier.height(8.dp))
        // Top alignment keeps the reception choices level with the top of the tall free-text
        // field, rather than centred beside it.
        Row(verticalAlignment = Alignment.Top) {
            VChamp(
                valeur = b.descriptionAleas,
                onChange = { v -> onModifier { it.copy(descriptionAleas = v) } },
                modifier = Modifier.weight(1f), lignes = 8, libelle = "Aléas rencontrés",
            )
            Spacer(Modifier.width(14.dp))
            // Sélection unique par cases à cocher (l'une désactive les deux autres).
            Column(modifier = Modifier.width(170.dp)) {
                TitreBloc("Réception des travaux", modifier = Modifier.padding(bottom = 10.dp))
                // Each case's selected state comes from the single reception field, so at most one
                // case shows ticked. If reception holds none of the three values, none is ticked.
                // The click argument is ignored and the value is always assigned, so clicking an
                // already ticked case leaves it ticked instead of clearing it.
                VCase(
                    coche = b.reception == ReceptionTravaux.SANS_RESERVE,
                    onChange = { _ -> onModifier { it.copy(reception = ReceptionTravaux.SANS_RESERVE) } },
                    libelle = "Sans réserve",
                )
                Spacer(Modifier.height(10.dp))
                VCase(
                    coche = b.reception == ReceptionTravaux.AVEC_RESERVES,
                    onChange = { _ -> onModifier { it.copy(reception = ReceptionTravaux.AVEC_RESERVES) } },
                    libelle = "Avec réserve(s)",
                )
                Spacer(Modifier.height(10.dp))
                // This is the only option drawn in VColors.rouge.
                VCase(
                    coche = b.reception == ReceptionTravaux.REFUSEE,
                    onChange = { _ -> onModifier { it.copy(reception = ReceptionTravaux.REFUSEE) } },
                    libelle = "Refusée", couleurLibelle = VColors.rouge,
                )
            }
        }
        Spacer(Modifier.height(18.dp))
        TitreBloc("Si réserves / recommandations NORDEAU SERVICES", modifier = Modifier.padding(bottom = 8.dp))
        // LigneTexte receives a label, the current text and a trailing setter. Each of these three
        // lines writes to its own field.
        LigneTexte("Nature des réserves", b.natureReserves) { v -> onModifier { it.copy(natureReserves = v) } }
        LigneTexte("Définitions des recommandations", b.recommandations) { v -> onModifier { it.copy(recommandations = v) } }
        LigneTexte("Délais de mise en œuvre", b.delaisMiseEnOeuvre) { v -> onModifier { it.copy(delaisMiseEnOeuvre = v) } }
        Spacer(Modifier.height(12.dp))
        // The three labels below share a fixed 260dp width, so the toggles in these rows start at
        // the same horizontal position.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Réinjection(s) possible :", modifier = Modifier.width(260.dp), fontWeight = FontWeight.Bold)
            VInterrupteur(b.reinjectionPossible, { v -> onModifier { it.copy(reinjectionPossible = v) } })
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Durée de vie du dispositif :", modifier = Modifier.width(260.dp), fontWeight = FontWeight.Bold)
            VInterrupteur(b.dureeVieDispositif, { v -> onModifier { it.copy(dureeVieDispositif = v) } })
            Spacer(Modifier.width(16.dp))
            // The details field is always shown and editable, whatever the toggle says. The toggle
            // and the text are stored in separate fields.
            VChamp(valeur = b.dureeVieDispositifDetails, onChange = { v -> onModifier { it.copy(dureeVieDispositifDetails = v) } },
                modifier = Modifier.weight(1f), libelle = "Précisions")
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Garantie d'étanchéité :", modifier = Modifier.width(260.dp), fontWeight = FontWeight.Bold)
            VInterrupteur(b.garantieEtancheite, { v -> onModifier { it.copy(garantieEtancheite = v) } })
            Spacer(Modifier.width(16.dp))
            VChamp(valeur = b.garantieEtancheiteDuree, onChange = { v -> onModifier { it.copy(garantieEtancheiteDuree = v) } },
                modifier = Modifier.weight(1f), libelle = "Durée")
        }
        Spacer(Modifier.height(16.dp))
        // DocumentsTransmisBloc reports edits as functions on DocumentsTransmis. Each one is
        // applied to it.documentsTransmis, the nested value of the bilan being updated, not to
        // b.documentsTransmis, and the result is copied back. Nested edits therefore follow the
        // same latest-state rule as top-level ones.
        DocumentsTransmisBloc(b.documentsTransmis) { maj: (DocumentsTransmis) -> DocumentsTransmis ->
            onModifier { it.copy(documentsTransmis = maj(it.documentsTransmis)) }
        }
        Spacer(Modifier.height(12.dp))
        // Like every field here, each keystroke emits one copy transformation, here for
        // observations.
        VChamp(valeur = b.observations, onChange = { v -> onModifier { it.copy(observations = v) } },
            modifier = Modifier.fillMaxWidth(), lignes = 3, libelle = "Observations")
    }
}

/** Ligne numérique en bar — délègue au [VChampDecimal]. */
@Composable
private fun LigneBar(libelle: String, valeur: Double?, onChange: (Double?) -> Unit) {
    // The unit suffix is appended to the label here, so callers pass the label without "(bar)".
    VChampDecimal(valeur, onChange, Modifier.fillMaxWidth().padding(vertical = 3.dp), 0, libelle = "$libelle (bar)")
}

// Volume de pâte : section autour de son contenu (interrupteur de conformité + commentaire).
@Composable
private fun VolumePate(b: BilanIntervention, onModifier: ((BilanIntervention) -> BilanIntervention) -> Unit) {
    VSection("Volume de pâte", icone = Icons.Outlined.Science, accent = VColors.violet) {
        VolumePateContenu(b, onModifier)
    }
}

@Composable
private fun CadreSignature(role: String, sig: Signature, modifier: Modifier) {
    // One shape drives both clip and border, so the outline follows the same rounded corners as
    // the clipped content.
    val forme = RoundedCornerShape(10.dp)
    Column(
        modifier = modifier
            .clip(forme)
            .border(1.dp, VColors.bordure, forme)
            .padding(10.dp),
    ) {
        Text(role, color = VColors.encreDouce, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // A blank or whitespace-only name shows a dash, so the line still appears.
        Text(sig.nom.ifBlank { "—" }, fontWeight = FontWeight.Bold)
        // The date line appears only when the date is non-blank, so isoVersFr never receives an
        // empty string.
        if (sig.date.isNotBlank()) Text("Le ${isoVersFr(sig.date)}", color = VColors.encreDouce, fontSize = 13.sp)
        Spacer(Modifier.height(6.dp))
        // The fixed 110.dp white box keeps both frames the same height, whether or not an image is
        // present.
        Box(
            Modifier
                .fillMaxWidth()
                .height(110.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            // rememberImageBase64 returns a nullable bitmap, and null selects the "Non signé"
            // branch below.
            val image = rememberImageBase64(sig.imagePngBase64)
            if (image != null) {
                Image(
                    bitmap = image,
                    contentDescription = "Signature $role",
                    modifier = Modifier.fillMaxSize().padding(4.dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                Text("Non signé", color = VColors.rougeVif, fontSize = 13.sp)
            }
        }
    }
}

/**
 * The field is always full width, two lines high and padded 3 dp vertically, and onChange receives
 * every edit unchanged.
 */
@Composable
private fun LigneTexte(libelle: String, valeur: String, onChange: (String) -> Unit) {
    VChamp(valeur = valeur, onChange = onChange, modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        lignes = 2, libelle = libelle)
}

/** Toutes les signatures côte à côte. */
@Composable
private fun ColumnScope.signaturesColumnContent(b: BilanIntervention) {
    val safeBilan = b
    // A local extension on `RowScope` so that `Modifier.weight` is available. Every cell gets
    // weight 1f, so the three frames split the row width equally after the two 12 dp gaps.
    @Composable fun RowScope.cellule(role: String, sig: Signature) {
        CadreSignature(role = role, sig = sig, modifier = Modifier.weight(1f))
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Call order sets the left-to-right order: executor, works manager, then client.
        cellule("Exécutant", safeBilan.signatureExecutant)
        cellule("Chef de travaux", safeBilan.signatureChefDeTravaux)
        cellule("Client", safeBilan.signatureClient)
    }
}

// Content of the VolumePate section: conformity switch and comment field.
@Composable
private fun androidx.compose.foundation.layout.ColumnScope.VolumePateContenu(b: com.quaneza.telranex2.model.BilanIntervention, onModifier: ((com.quaneza.telranex2.model.BilanIntervention) -> com.quaneza.telranex2.model.BilanIntervention) -> Unit) {
    // weight(1f) on the text takes all the width the switch leaves, which pins the switch to the
    // row's right edge.
    Row(
        modifier = Modifier.padding(horizontal = 0.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = "Le volume de pate injectée correspond au volume de pate théorique\nvoir Note de calcul PF",
            modifier = Modifier.weight(1f),
            fontSize = 13.sp
        )
        // Passing a transform instead of a new object means the change applies to the caller's
        // current value, not to the b captured at this composition.
        VInterrupteur(
            droiteActive = b.volumePateConforme,
            onChange = { v ->
                onModifier { it.copy(volumePateConforme = v) }
            }
        )
    }
    VChamp(
        valeur = b.commentaireVolumePate,
        onChange = { v ->
            onModifier { it.copy(commentaireVolumePate = v) }
        },
        modifier = Modifier.fillMaxWidth(),
        libelle = "Commentaire",
        lignes = 4
    )
}
