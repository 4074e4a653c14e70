/*
 * Renders the « Attachement » tab: a spinner or an error with a retry while the list loads, then
 * the dossier's attachments on the left (one selectable row each, with its menu of
 * ActionAttachement) and the selected attachment's PDF on the right, which can be enlarged or
 * printed. Also holds the transformation-forfait wizard, which asks the server's questions one at
 * a time, and the fiche Olympe an attachment opens, prefilled from the dossier.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.OpenInFull
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.quaneza.telranex2.model.Attachement
import com.quaneza.telranex2.model.Attachements
import com.quaneza.telranex2.model.DemandeInfos
import com.quaneza.telranex2.model.DossierEntete
import com.quaneza.telranex2.model.FicheOlympe
import com.quaneza.telranex2.presentation.Chargement
import com.quaneza.telranex2.presentation.PdfAttachement
import com.quaneza.telranex2.presentation.PdfFenetre
import com.quaneza.telranex2.presentation.TransformationForfait
import com.quaneza.telranex2.web.components.Puce
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.components.VBoutonIcone
import com.quaneza.telranex2.web.components.formatMonetaire
import com.quaneza.telranex2.web.components.isoAujourdhui
import com.quaneza.telranex2.web.theme.Pro
import com.quaneza.telranex2.web.theme.VColors
import kotlinx.coroutines.launch

/** Onglet « Attachement » : liste, sélection, PDF et actions par attachement. */
@Composable
fun OngletAttachement(
    attachements: Attachements,
    chargement: Chargement,
    selection: Long?,
    pdf: PdfAttachement?,
    onRecharger: () -> Unit,
    onSelection: (Long) -> Unit,
    onRechargerPdf: (Long) -> Unit,
    onAction: (ActionAttachement, Attachement) -> Unit,
    onMessage: (String) -> Unit,
    imprimer: suspend (ByteArray, String) -> Unit = ::imprimerViaServiceJava,
) {
    // Both NonCharge and EnCours show the same spinner, so a tab that has not asked for its list
    // yet looks the same as one that is loading. Only Charge shows any attachment.
    when (chargement) {
        Chargement.NonCharge, Chargement.EnCours -> Column(
            Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(color = VColors.cyan)
            Spacer(Modifier.height(12.dp))
            Text("Chargement des attachements…", color = VColors.encreDouce)
        }
        is Chargement.Erreur -> Column(
            Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The server or client message is shown as it is. "Réessayer" only calls onRecharger,
            // and the caller must move chargement back to a loading state for the spinner to
            // appear.
            Text("Les attachements n'ont pas pu être chargés : ${chargement.message}", color = VColors.rougeVif)
            Spacer(Modifier.height(12.dp))
            VBouton("Réessayer", onRecharger)
        }
        // A loaded but empty list gets a message instead of the split view, so no PDF pane or
        // actions are shown.
        Chargement.Charge -> if (attachements.liste.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Aucun attachement pour ce dossier.", color = VColors.encreDouce)
            }
        } else Row(Modifier.fillMaxSize()) {
            // The Ponticelli send is offered only when the server says so for this dossier.
            val actions = ActionAttachement.entries.filter { it != ActionAttachement.ENVOI_PONTICELLI || attachements.afficherEnvoiPonti }
            // The list has a fixed width of 420 dp and scrolls on its own. The PDF pane beside it
            // keeps its place however many attachments there are.
            Column(
                Modifier.width(420.dp).fillMaxHeight().verticalScroll(rememberScrollState()).padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A row is highlighted when its id equals selection. With selection null, no row
                // is highlighted. The same filtered action list goes to every row, and each
                // callback is bound to its attachment, so the menu reports which attachment it
                // acted on.
                attachements.liste.forEach { a ->
                    LigneAttachement(a, a.id == selection, actions, { onSelection(a.id) }, { action -> onAction(action, a) })
                }
            }
            // A 1 dp divider in the background colour separates the list from the PDF pane.
            Box(Modifier.width(1.dp).fillMaxHeight().background(VColors.fond))
            // weight(1f) gives the PDF pane all the width left after the 420 dp list and the 1 dp
            // divider.
            PdfDeLAttachement(pdf, Modifier.weight(1f).fillMaxHeight().padding(8.dp), onRechargerPdf, onMessage, imprimer)
        }
    }
}

// Ligne d'un attachement : n°, devis, réinjection, montant et marqueurs ; le menu porte ses actions.
@Composable
private fun LigneAttachement(
    a: Attachement,
    choisi: Boolean,
    actions: List<ActionAttachement>,
    onChoisir: () -> Unit,
    onAction: (ActionAttachement) -> Unit,
) {
    // The menu's open flag is local to this row. It goes back to false when an action is picked or
    // the menu is dismissed.
    var menu by remember { mutableStateOf(false) }
    val forme = RoundedCornerShape(12.dp)
    // The row is clipped before its background is drawn, so the highlight follows the rounded
    // corners. Padding comes after clickable, so the padded margin also selects the row. A chosen
    // row gets a 2 dp cyan border over a faint cyan tint; other rows get a 1 dp border.
    Row(
        Modifier.fillMaxWidth().clip(forme)
            .background(if (choisi) VColors.cyan.copy(alpha = 0.08f) else VColors.panneau)
            .border(if (choisi) 2.dp else 1.dp, if (choisi) VColors.cyan else VColors.bordure, forme)
            .clickable(onClick = onChoisir).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text column take the row's width minus the menu button at the end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row {
                Text("Attachement N° ${a.id}", color = VColors.encre, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // The spacer pushes the amount to the right edge, across from the number.
                Text(formatMonetaire(a.totalHt) + " HT", fontWeight = FontWeight.Bold, color = VColors.cyan)
            }
            // The quote number appears only when idDevis is positive. For example, idDevis 0 with
            // numeroReinjection 3 gives just "Réinjection N° 3", while idDevis 57 gives "Devis N°
            // 57 · Réinjection N° 3".
            Text(
                (if (a.idDevis > 0) "Devis N° ${a.idDevis} · " else "") + "Réinjection N° ${a.numeroReinjection}",
                color = VColors.encreDouce, fontSize = 13.sp,
            )
            // Each true flag adds one chip, in this fixed order. With no flag set, the row is
            // empty.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                if (a.caInjecte) Puce("CA injecté", VColors.vert)
                if (a.offert) Puce("Offert", VColors.rose)
                if (a.fictif) Puce("Fictif", VColors.gris)
                if (a.envoiCompta) Puce("Envoyé compta", VColors.bleu)
                if (a.ponticelli) Puce("Ponticelli", VColors.orange)
            }
        }
        // The Box holds both the icon button and the menu, so the DropdownMenu opens anchored to
        // this button.
        Box {
            VBoutonIcone(Icons.Outlined.MoreVert, { menu = true }, couleur = VColors.encreDouce, description = "Actions")
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Each item closes the menu before it reports the action. Its label comes from
                // libelle(a), so the same action can read differently for each attachment.
                actions.forEach { action ->
                    DropdownMenuItem(text = { Text(action.libelle(a)) }, onClick = { menu = false; onAction(action) })
                }
            }
        }
    }
}

// PDF de l'attachement choisi, agrandissable et imprimable.
@Composable
private fun PdfDeLAttachement(
    pdf: PdfAttachement?,
    modifier: Modifier,
    onRecharger: (Long) -> Unit,
    onMessage: (String) -> Unit,
    imprimer: suspend (ByteArray, String) -> Unit,
) {
    // This scope belongs to the pane's composition. A print launched from it is cancelled if the
    // pane leaves the screen.
    val portee = rememberCoroutineScope()
    // Whether the enlarged window is open is kept here. It is set only by the "Agrandir" button
    // and cleared by the window's onFermer.
    var agrandi by remember { mutableStateOf(false) }
    // The file name is built from the attachment id, for example "Attachement_42.pdf". It is used
    // only by printing and by the enlarged window.
    val nom = "Attachement_${pdf?.idAttachement}.pdf"
    // The state is mapped once, and the same PdfFenetre feeds both the inline preview and the
    // enlarged window, so the two always show the same state.
    val fenetre = pdf.enFenetre()
    Column(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // With no PDF state at all, the header says that no attachment is chosen. In every
            // other state it names the attachment, even while loading or after an error.
            Text(pdf?.let { "Attachement N° ${it.idAttachement}" } ?: "Aucun attachement choisi",
                Modifier.weight(1f), color = VColors.cyan, fontWeight = FontWeight.Bold)
            // Enlarge and print are offered only once the bytes are Disponible. The smart cast is
            // what makes pdf.pdf reachable inside this block.
            if (pdf is PdfAttachement.Disponible) {
                VBouton("Agrandir", { agrandi = true }, icone = Icons.Outlined.OpenInFull)
                // Printing is a suspend call, so it is launched in the pane's scope. imprimerPdf
                // receives the injected printer, the bytes, the file name and onMessage for its
                // feedback.
                VBouton("Imprimer", { portee.launch { imprimerPdf(imprimer, pdf.pdf, nom, onMessage) } },
                    icone = Icons.Outlined.Print, couleur = VColors.vert)
            }
        }
        Spacer(Modifier.height(6.dp))
        // The reload callback is null when no attachment is chosen. Otherwise it reloads the PDF
        // of the attachment currently shown, by its id.
        ApercuPdf(fenetre, Modifier.fillMaxSize(), pdf?.let { { onRecharger(it.idAttachement) } })
    }
    // The enlarged window is placed outside the Column, so it is not laid out inside the pane. nom
    // is passed as both its title and its file name.
    if (agrandi) FenetrePdf(nom, fenetre, nom, onFermer = { agrandi = false }, onMessage = onMessage, imprimer = imprimer)
}

/** Le PDF d'attachement vu comme une fenêtre PDF ; sans attachement choisi, rien n'est chargé. */
internal fun PdfAttachement?.enFenetre(): PdfFenetre = when (this) {
    // Having no attachment chosen and the server saying there is no PDF both map to
    // PdfFenetre.Absent. Only Erreur carries a message across.
    null -> PdfFenetre.Absent
    is PdfAttachement.Chargement -> PdfFenetre.Chargement
    is PdfAttachement.Disponible -> PdfFenetre.Disponible(pdf)
    is PdfAttachement.Absent -> PdfFenetre.Absent
    is PdfAttachement.Erreur -> PdfFenetre.Erreur(message)
}

/** Fiche Olympe d'un attachement, préremplie à partir de l'en-tête et de la DI du dossier. */
internal fun ficheOlympeDe(entete: DossierEntete?, di: DemandeInfos, a: Attachement): FicheOlympe = FicheOlympe(
    date = isoAujourdhui(),
    compte = entete?.client.orEmpty(),
    site = entete?.site.orEmpty(),
    demandeur = di.demandeur,
    numDossier = entete?.numeroDossier ?: di.numeroDossier,
    numDevis = if (a.idDevis > 0) a.idDevis.toString() else "",
    numAttachement = a.id.toString(),
    appareil = di.numeroAppareil,
    numCommande = di.commande.numeroCommande,
    montantHT = a.totalHt,
)

/**
 * Assistant de transformation en forfait : d'abord la confirmation, puis chaque question du
 * serveur avec ses options et ses montants. [onPoursuivre] envoie (paramètre, valeur), ou
 * (null, 0) pour lancer ; [onAnnuler] abandonne entre deux requêtes.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TransformationForfaitDialog(
    t: TransformationForfait,
    onPoursuivre: (String?, Int) -> Unit,
    onAnnuler: () -> Unit,
) {
    // Dismissing the dialog, for example by clicking outside it, calls onAnnuler just as the
    // "Annuler" button does.
    Dialog(onDismissRequest = onAnnuler) {
        val forme = RoundedCornerShape(16.dp)
        Column(
            Modifier.widthIn(max = 520.dp).clip(forme).background(Pro.surface)
                .border(1.dp, Pro.bordureForte, forme).padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Transformer en forfait — attachement N° ${t.idAttachement}", color = Pro.texte,
                fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // A null question means the server has not asked anything yet, so the dialog is at the
            // first confirmation step.
            val q = t.question
            if (q == null) {
                Text("L'attachement N° ${t.idAttachement} (réinjection N° ${t.numeroReinjection}) va être transformé en forfait.",
                    color = Pro.texte2)
            } else {
                Text(q.question, color = Pro.texte, fontWeight = FontWeight.SemiBold)
                // Only the amounts the server sent are shown, in this order. For example, a base
                // of 1000 with no plus-value and a total of 1200 gives two lines: "Montant de base
                // HT" and "Total avec plus-value HT".
                listOfNotNull(
                    q.montantBaseHt?.let { "Montant de base HT" to it },
                    q.montantPlusValueHt?.let { "Plus-value HT" to it },
                    q.montantTotalAvecPvHt?.let { "Total avec plus-value HT" to it },
                ).forEach { (libelle, montant) ->
                    Row { Text(libelle, Modifier.weight(1f), color = Pro.discret); Text(formatMonetaire(montant), fontWeight = FontWeight.Bold) }
                }
            }
            // The spinner is shown while a request is in progress, and the buttons below are
            // disabled at the same time.
            if (t.enCours) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally), color = Pro.turquoise.fort)
            // Les options passent à la ligne plutôt que d'être coupées.
            FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every button is inactive while enCours, so a second answer or launch cannot be
                // sent before the current request finishes.
                VBouton("Annuler", onAnnuler, couleur = Pro.gris.fort, actif = !t.enCours)
                if (q == null) {
                    // At the confirmation step the only way forward is this launch, which sends
                    // (null, 0).
                    VBouton("Transformer", { onPoursuivre(null, 0) }, couleur = Pro.primaire, plein = true, actif = !t.enCours)
                } else {
                    // Each server option becomes one button. It sends the question's parametre
                    // together with that option's valeur, and the server's reply decides the next
                    // step.
                    q.options.forEach { o ->
                        VBouton(o.libelle, { onPoursuivre(q.parametre, o.valeur) }, couleur = Pro.primaire, plein = true, actif = !t.enCours)
                    }
                }
            }
        }
    }
}
