/*
 * The « Débit matière » window: the served PDF on the left, the editable cost details on the right
 * (cost lines, Petroseal prices, delays, comments, observations), with a preview built by
 * CalculCoutFabPdf that can be shown or printed. Every edit goes up through onModifier; closing
 * saves changed details first (the caller decides), abandoning drops them.
 *
 * Prints a preview PDF through the supplied imprimer function and turns any failure into a user
 * message.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaneza.telranex2.model.DetailsDebitMatiere
import com.quaneza.telranex2.model.DossierEntete
import com.quaneza.telranex2.model.LigneCoutFab
import com.quaneza.telranex2.presentation.Chargement
import com.quaneza.telranex2.presentation.FenetreDebitMatiere
import com.quaneza.telranex2.presentation.PdfFenetre
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.components.VBoutonIcone
import com.quaneza.telranex2.web.components.VChamp
import com.quaneza.telranex2.web.components.VChampDecimal
import com.quaneza.telranex2.web.components.VChampEntier
import com.quaneza.telranex2.web.components.VSection
import com.quaneza.telranex2.web.components.formatMonetaire
import com.quaneza.telranex2.web.theme.VColors
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/** Imprime le PDF de l'aperçu ; un échec est signalé par [onMessage]. */
private suspend fun imprimerApercu(
    imprimer: suspend (ByteArray, String) -> Unit,
    p: ByteArray, nomFichier: String, onMessage: (String) -> Unit,
) {
    // The function passed as imprimer is awaited here, so the caller's coroutine stays suspended
    // for the whole print job; FenetrePdf's default is imprimerViaServiceJava, which runs on
    // Dispatchers.IO.
    try {
        imprimer(p, nomFichier)
    } catch (e: CancellationException) {
        // Cancellation passes through, and only other exceptions become a message.
        throw e
    } catch (e: Exception) {
        // The text goes only through onMessage; the dialog below both shows it in its own avis and
        // passes it on to the screen's handler.
        onMessage("Impression impossible : ${e.message}")
    }
}

/**
 * Fenêtre « Détails du débit matière ». [onFermer] ferme (l'appelant enregistre d'abord les
 * détails modifiés), [onAbandonner] ferme sans enregistrer.
 */
@Composable
fun DetailsDebitMatiereDialog(
    fenetre: FenetreDebitMatiere,
    entete: DossierEntete?,
    numeroDi: String,
    onModifier: (DetailsDebitMatiere.() -> DetailsDebitMatiere) -> Unit,
    onRechargerPdf: () -> Unit,
    onRechargerDetails: () -> Unit,
    onFermer: () -> Unit,
    onAbandonner: () -> Unit,
    onMessage: (String) -> Unit,
    imprimer: suspend (ByteArray, String) -> Unit = ::imprimerViaServiceJava,
) {
    // This scope belongs to the dialog's composition, so closing the window cancels a print still
    // running, and imprimerApercu lets that cancellation through without a message.
    val portee = rememberCoroutineScope()
    // The header's DI number is used when entete?.numeroDI yields a value; otherwise the numeroDi
    // parameter is used, e.g. no header and numeroDi "1234" give the title "DI N° 1234" and the
    // file "Calcul_cout_fab_DI_1234.pdf".
    val di = entete?.numeroDI?.toString() ?: numeroDi
    val nomApercu = "Calcul_cout_fab_DI_$di.pdf"
    // Aperçu construit à la demande à partir des détails affichés.
    var apercu by remember { mutableStateOf<ByteArray?>(null) }
    // Message d'impression, aussi montré ici : la fenêtre couvre celui de l'écran.
    var avis by remember { mutableStateOf<String?>(null) }
    // Being a lambda, this rebuilds the PDF on every call from the details shown at that moment,
    // with a fresh timestamp, so Aperçu and Imprimer each produce their own copy.
    val construire = { CalculCoutFabPdf.build(fenetre.details, entete, numeroDi, System.currentTimeMillis()) }
    // Aperçu and Imprimer stay disabled until the details are Charge; Abandonner and the close
    // button are disabled while a save runs. CadreFenetre also wires onFermer to the close icon
    // and to the dialog's dismiss request.
    CadreFenetre("Débit matière — DI N° $di", onFermer, actions = {
        val pret = fenetre.chargementDetails == Chargement.Charge
        VBouton("Aperçu", { apercu = construire() }, icone = Icons.Outlined.Visibility, actif = pret)
        VBouton("Imprimer", { portee.launch { imprimerApercu(imprimer, construire(), nomApercu) { avis = it; onMessage(it) } } },
            icone = Icons.Outlined.Print, couleur = VColors.vert, actif = pret)
        VBouton("Abandonner", onAbandonner, couleur = VColors.rougeVif, actif = !fenetre.enregistrement)
        VBouton(if (fenetre.modifie) "Enregistrer et fermer" else "Fermer", onFermer, plein = true,
            actif = !fenetre.enregistrement)
    }) {
        // With weights 1 and 1.2, the PDF pane takes 1/2.2, about 45 % of the width, and the form
        // column takes the rest.
        Row(Modifier.fillMaxSize()) {
            // onRechargerPdf becomes the retry action, so a "Réessayer" button appears only when
            // the served PDF is in the Erreur state.
            ApercuPdf(fenetre.pdf, Modifier.weight(1f).fillMaxHeight(), onRechargerPdf)
            Column(Modifier.weight(1.2f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The save error sits above the form, so the entered values stay visible and can
                // be saved again.
                fenetre.erreurEnregistrement?.let {
                    Text("L'enregistrement a échoué : $it", color = VColors.rougeVif)
                }
                // Only the print failure callback sets avis, and nothing here clears it, so the
                // last failure stays shown while the window is open.
                avis?.let { Text(it, color = VColors.rougeVif) }
                // NonCharge and EnCours both show the spinner, so details that were never
                // requested look the same as details being loaded.
                when (val c = fenetre.chargementDetails) {
                    Chargement.NonCharge, Chargement.EnCours ->
                        Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = VColors.violet)
                        }
                    is Chargement.Erreur -> {
                        Text("Les détails n'ont pas pu être chargés : ${c.message}", color = VColors.rougeVif)
                        VBouton("Réessayer", onRechargerDetails)
                    }
                    // The form appears only in the Charge state, so no edit can be made before the
                    // details exist.
                    Chargement.Charge -> FormulaireDebitMatiere(fenetre.details, onModifier)
                }
            }
        }
    }
    // The preview opens a nested window with the same printer and message handler; a print failure
    // there shows in that window's own avis, not in this one.
    apercu?.let { pdf ->
        FenetrePdf("Calcul coût de fabrication", PdfFenetre.Disponible(pdf), nomApercu,
            onFermer = { apercu = null }, onMessage = onMessage, imprimer = imprimer)
    }
}

/**
 * Being a ColumnScope extension, the form's items go straight into the scrolling column above.
 * Each edit sends a transform of the details rather than a new value, and the caller applies it.
 */
@Composable
private fun ColumnScope.FormulaireDebitMatiere(
    d: DetailsDebitMatiere,
    onModifier: (DetailsDebitMatiere.() -> DetailsDebitMatiere) -> Unit,
) {
    // This ceiling is only displayed; no field here edits prixMaxAcier.
    Text("Prix de vente moyen de l'acier à ne pas dépasser : ${formatMonetaire(d.prixMaxAcier)}",
        color = VColors.rouge, fontWeight = FontWeight.Bold)
    VSection("Calcul coût fab.", accent = VColors.violet) {
        // Each line edit replaces the line with the same id in the current list.
        fun maj(id: Long, t: LigneCoutFab.() -> LigneCoutFab) =
            onModifier { copy(lignes = lignes.map { if (it.id == id) it.t() else it }) }
        // Rows follow the list order, and each row's edits reach its line through its id.
        d.lignes.forEach { l ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                VChamp(l.designation, { v -> maj(l.id) { copy(designation = v) } }, Modifier.weight(2f), compact = true)
                VChampDecimal(l.quantite, { v -> maj(l.id) { copy(quantite = v) } }, Modifier.weight(0.7f), compact = true)
                VChampDecimal(l.taux, { v -> maj(l.id) { copy(taux = v) } }, Modifier.weight(0.8f), compact = true)
                // Clearing the coefficient field stores 1.0 instead of null, while quantite and
                // taux keep a null.
                VChampDecimal(l.coefficient, { v -> maj(l.id) { copy(coefficient = v ?: 1.0) } }, Modifier.weight(0.6f), compact = true)
                // totalHt comes from the line as the model supplies it; nothing here multiplies
                // quantity, rate and coefficient.
                Text(formatMonetaire(l.totalHt), Modifier.width(90.dp), fontWeight = FontWeight.SemiBold)
                // Deletion filters by id, so every line that carries this id is removed.
                VBoutonIcone(Icons.Outlined.Delete, { onModifier { copy(lignes = lignes.filterNot { it.id == l.id }) } },
                    couleur = VColors.rougeVif, description = "Supprimer la ligne")
            }
        }
        // New ids go one below the lowest id, capped at 0: ids [5, -1, -3] give -4, ids [5, 7]
        // give -1, and an empty list gives -1, so new lines never share an id.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A new line takes a negative id, which the server reads as a new line.
            VBouton("Ligne", { onModifier { copy(lignes = lignes + LigneCoutFab(minOf(0L, lignes.minOfOrNull { it.id } ?: 0L) - 1)) } },
                icone = Icons.Outlined.Add)
            Spacer(Modifier.weight(1f))
            // totalFab is read from the details as given and is only as current as the caller's
            // recomputation after each edit.
            Text("Total fab : ${formatMonetaire(d.totalFab)}", fontWeight = FontWeight.Bold, color = VColors.violet)
        }
    }
    // Each Petroseal field copies one property, so an edit changes nothing else in the details.
    VSection("Détails prix Petroseal", accent = VColors.cyan) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            VChamp(d.etudeHn, { v -> onModifier { copy(etudeHn = v) } }, Modifier.weight(1f), libelle = "Étude HN")
            VChamp(d.etudeHs, { v -> onModifier { copy(etudeHs = v) } }, Modifier.weight(1f), libelle = "Étude HS")
            VChampDecimal(d.volumePates, { v -> onModifier { copy(volumePates = v) } }, Modifier.weight(1f), libelle = "Volume pâtes")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The tap counts use integer fields; the prices beside them use decimal fields.
            VChampEntier(d.robinets12, { v -> onModifier { copy(robinets12 = v) } }, Modifier.weight(1f), libelle = "Robinets 1/2")
            VChampEntier(d.robinets14, { v -> onModifier { copy(robinets14 = v) } }, Modifier.weight(1f), libelle = "Robinets 1/4")
            VChampDecimal(d.prixSpe, { v -> onModifier { copy(prixSpe = v) } }, Modifier.weight(1f), libelle = "Prix spé")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            VChampDecimal(d.prixFabHn, { v -> onModifier { copy(prixFabHn = v) } }, Modifier.weight(1f), libelle = "Prix fab HN")
            VChampDecimal(d.prixFabHs, { v -> onModifier { copy(prixFabHs = v) } }, Modifier.weight(1f), libelle = "Prix fab HS")
            VChampDecimal(d.prixFabUrg, { v -> onModifier { copy(prixFabUrg = v) } }, Modifier.weight(1f), libelle = "Prix fab urg.")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            VChamp(d.delaisFabHn, { v -> onModifier { copy(delaisFabHn = v) } }, Modifier.weight(1f), libelle = "Délais fab HN")
            VChamp(d.delaisFabHs, { v -> onModifier { copy(delaisFabHs = v) } }, Modifier.weight(1f), libelle = "Délais fab HS")
        }
        VChamp(d.commentaires, { v -> onModifier { copy(commentaires = v) } }, Modifier.fillMaxWidth(), lignes = 3, libelle = "Commentaires")
    }
    // These deltas are display-only, and a blank value shows as "—".
    VSection("Delta si fab réalisée", accent = VColors.orange) {
        Text("Total heures HN au crédit / débit : ${d.deltaHn.ifBlank { "—" }}")
        Text("Total heures HS au crédit / débit : ${d.deltaHs.ifBlank { "—" }}")
    }
    // Observations sit outside every section, below the deltas, and take four text lines.
    VChamp(d.observations, { v -> onModifier { copy(observations = v) } }, Modifier.fillMaxWidth(), lignes = 4,
        libelle = "Observations / Calcul / Divers")
}
