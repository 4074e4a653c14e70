/*
 * Renders the « Bureau d'études » tab: a spinner or an error with a retry while the documents
 * load, then one card per TypeDocumentBE (thumbnail, open, delete) beside the R0 calculation note
 * drawn in place. The débit-matière card also opens the cost details, and the fabrication plan
 * card the fabrication pointages. Every action only calls back; the caller supplies new state.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.BureauEtudes
import com.quaneza.telranex2.model.DocumentBE
import com.quaneza.telranex2.model.TypeDocumentBE
import com.quaneza.telranex2.presentation.Chargement
import com.quaneza.telranex2.presentation.NoteDeCalcul
import com.quaneza.telranex2.presentation.PdfFenetre
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.components.VBoutonIcone
import com.quaneza.telranex2.web.components.rememberImageBase64
import com.quaneza.telranex2.web.theme.VColors

/** Onglet « Bureau d'études » : documents du dossier et note de calcul R0. */
@Composable
fun OngletBureauEtudes(
    be: BureauEtudes,
    chargement: Chargement,
    noteR0: NoteDeCalcul,
    onRecharger: () -> Unit,
    onRechargerNote: () -> Unit,
    onOuvrirPdf: (TypeDocumentBE) -> Unit,
    onSupprimer: (TypeDocumentBE) -> Unit,
    onDebitMatiere: () -> Unit,
    onPointagesFab: () -> Unit,
) {
    // NonCharge and EnCours show the same spinner. Documents and the R0 note appear only once
    // chargement is Charge.
    when (chargement) {
        Chargement.NonCharge, Chargement.EnCours -> Column(
            Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(color = VColors.violet)
            Spacer(Modifier.height(12.dp))
            Text("Chargement du bureau d'études…", color = VColors.encreDouce)
        }
        is Chargement.Erreur -> Column(
            Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Le bureau d'études n'a pas pu être chargé : ${chargement.message}", color = VColors.rougeVif)
            Spacer(Modifier.height(12.dp))
            // "Réessayer" only calls onRecharger; the caller supplies the next chargement state.
            VBouton("Réessayer", onRecharger)
        }
        // Unlike the attachment tab, there is no empty-list branch: a loaded BureauEtudes with no
        // documents shows an empty card area next to the note.
        Chargement.Charge -> Row(Modifier.fillMaxSize()) {
            // The document area is 560 dp wide, with 544 dp inside its 8 dp padding. Cards are 128
            // dp wide with 8 dp gaps, so four fit per line: 4 × 128 + 3 × 8 = 536. A fifth would
            // need 672.
            DocumentsBE(be, Modifier.width(560.dp).fillMaxHeight(), onOuvrirPdf, onSupprimer, onDebitMatiere, onPointagesFab)
            Box(Modifier.width(1.dp).fillMaxHeight().background(VColors.fond))
            Column(Modifier.weight(1f).fillMaxHeight().padding(8.dp)) {
                Text("Note de calcul R0", color = VColors.violet, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 6.dp))
                // The note is loaded and reloaded through its own callback, separate from the
                // document list's onRecharger.
                ApercuPdf(noteR0.enFenetre(), Modifier.fillMaxSize(), onRechargerNote)
            }
        }
    }
}

/** La note de calcul vue comme une fenêtre PDF : pas encore demandée = en chargement. */
internal fun NoteDeCalcul.enFenetre(): PdfFenetre = when (this) {
    // A note that has not been requested yet shows the same loading state as one being fetched.
    // The preview never shows "absent" before a request has been made.
    NoteDeCalcul.NonChargee, NoteDeCalcul.Chargement -> PdfFenetre.Chargement
    is NoteDeCalcul.Disponible -> PdfFenetre.Disponible(pdf)
    is NoteDeCalcul.Erreur -> PdfFenetre.Erreur(message)
    // Only an explicit Absente from the server shows as absent.
    NoteDeCalcul.Absente -> PdfFenetre.Absent
}

/**
 * FlowRow needs the experimental layout opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DocumentsBE(
    be: BureauEtudes,
    modifier: Modifier,
    onOuvrirPdf: (TypeDocumentBE) -> Unit,
    onSupprimer: (TypeDocumentBE) -> Unit,
    onDebitMatiere: () -> Unit,
    onPointagesFab: () -> Unit,
) {
    // The FlowRow wraps cards to new lines, and the whole area scrolls vertically when the lines
    // overflow.
    FlowRow(
        modifier.verticalScroll(rememberScrollState()).padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Open and delete pass the document's type, not the document itself, so callers identify a
        // document by its TypeDocumentBE.
        be.documents.forEach { doc ->
            CarteDocument(doc, { onOuvrirPdf(doc.type) }, { onSupprimer(doc.type) }) {
                // Only the débit-matière and fabrication-plan cards get an extra button. Every
                // other type adds nothing.
                when (doc.type) {
                    TypeDocumentBE.DEBIT_MATIERE ->
                        VBoutonIcone(Icons.Outlined.Tune, onDebitMatiere, couleur = VColors.violet, description = "Détails du débit matière")
                    TypeDocumentBE.PLAN_FAB ->
                        VBoutonIcone(Icons.Outlined.Schedule, onPointagesFab, couleur = VColors.orange, description = "Pointages FAB")
                    else -> Unit
                }
            }
        }
    }
}

// Carte d'un document : miniature ou icône, libellé, puis ouvrir / supprimer quand il est présent.
@Composable
private fun CarteDocument(
    doc: DocumentBE,
    onOuvrir: () -> Unit,
    onSupprimer: () -> Unit,
    autres: @Composable () -> Unit,
) {
    val forme = RoundedCornerShape(12.dp)
    // A present document gets a violet-tinted border; a missing one gets the plain border.
    Column(
        Modifier.width(128.dp).clip(forme).background(VColors.panneau)
            .border(1.dp, if (doc.present) VColors.violet.copy(alpha = 0.4f) else VColors.bordure, forme)
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The thumbnail area is a fixed 90 dp high, so cards line up whether or not they have an
        // image.
        Box(Modifier.fillMaxWidth().height(90.dp), contentAlignment = Alignment.Center) {
            // The document's own thumbnail is used when it is non-empty. Otherwise its file's
            // thumbnail is used, and failing both an empty string is passed.
            val miniature = rememberImageBase64(doc.miniatureBase64.ifEmpty { doc.fichier?.miniatureBase64.orEmpty() })
            // When rememberImageBase64 yields no image, a generic document icon is drawn instead.
            // It is violet only if the document is present.
            if (miniature != null) Image(miniature, doc.type.libelle, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            else Icon(Icons.Outlined.Description, null, Modifier.size(40.dp),
                tint = if (doc.present) VColors.violet else VColors.bordure)
        }
        // The label is limited to two lines, which keeps long type names inside the 128 dp card.
        Text(doc.type.libelle, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
            color = if (doc.present) VColors.encre else VColors.encreDouce, maxLines = 2)
        Spacer(Modifier.height(4.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Open and delete appear only for a document that is present.
            if (doc.present) {
                VBoutonIcone(Icons.AutoMirrored.Outlined.OpenInNew, onOuvrir, couleur = VColors.bleu, description = "Ouvrir ${doc.type.libelle}")
                VBoutonIcone(Icons.Outlined.Delete, onSupprimer, couleur = VColors.rougeVif, description = "Supprimer ${doc.type.libelle}")
            }
            // The extra buttons are drawn whatever the value of present, so cost details and
            // fabrication pointages stay reachable for a missing document.
            autres()
        }
    }
}
