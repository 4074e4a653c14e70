/*
 * The devis editor (chiffrage), written once for both view-models that carry an open devis: the
 * dossier screen's DossierViewModel and the Devis screen's DevisListViewModel. Each entry point reads
 * its state and hands the same members to EditeurDevis, which edits the devis in memory through
 * onModifier and wires the satellites: Taxi/Express and Déplacement lines, envoi compta, indices,
 * auto-save backups, the print preview and the presence banner. The Devis screen adds the DI tools
 * of the open devis and "open the dossier".
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.data.Session
import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.model.LigneDevis
import com.quaneza.telranex2.model.MotifSauvegarde
import com.quaneza.telranex2.model.TarifsTransport
import com.quaneza.telranex2.model.TexteDevis
import com.quaneza.telranex2.model.TexteType
import com.quaneza.telranex2.model.TextesTypes
import com.quaneza.telranex2.presentation.Chargement
import com.quaneza.telranex2.presentation.DevisListViewModel
import com.quaneza.telranex2.presentation.DossierViewModel
import com.quaneza.telranex2.presentation.PdfFenetre
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.components.VBoutonIcone
import com.quaneza.telranex2.web.components.VCase
import com.quaneza.telranex2.web.components.VChamp
import com.quaneza.telranex2.web.components.VChampDate
import com.quaneza.telranex2.web.components.VChampDecimal
import com.quaneza.telranex2.web.components.VSection
import com.quaneza.telranex2.web.components.formatMonetaire
import com.quaneza.telranex2.web.presence.BandeauDevisOuvert
import com.quaneza.telranex2.web.theme.VColors

/** L'éditeur du devis du dossier (CHIFFRAGE). */
@Composable
fun DevisDialog(vm: DossierViewModel, onFermer: () -> Unit) {
    // Each new emission of the view-model state recomposes the editor. This entry takes the
    // message and its clear action from the devis-specific fields messageDevis and
    // effacerMessageDevis.
    val s by vm.state.collectAsState()
    // Arguments are positional and must follow EditeurDevis's parameter order. Several neighbours
    // share a type, for example journalDevis and indicesDevis are both String?, so a swap would
    // still compile. No outils lambda is passed, so the toolbar gets only the standard buttons.
    EditeurDevis(
        s.devis, s.chargementDevis, s.enregistrementDevis, s.journalDevis, s.indicesDevis, s.dupliqueDe,
        s.devisEnregistre, s.messageDevis, vm::effacerMessageDevis, vm::modifierDevis, vm::enregistrerDevis,
        vm::dupliquerDevis, vm::pdfImpressionDevis, vm::textesTypes, vm.tarifsTransport, onFermer,
    )
}

/**
 * L'éditeur d'un devis ouvert depuis l'écran Devis, avec les outils du DI rattaché (note de calcul,
 * débit matière, pointages FAB) et l'ouverture du dossier.
 */
@Composable
fun DevisDialog(vm: DevisListViewModel, onFermer: () -> Unit, ouvrirFiche: (Long) -> Unit) {
    // Same state collection as the dossier entry. Here the message comes from the screen-wide
    // message and effacerMessage members.
    val s by vm.state.collectAsState()
    // The trailing lambda becomes outils. EditeurDevis calls it with the current non-null devis,
    // at the end of its button row, and only once loading has finished.
    EditeurDevis(
        s.devis, s.chargementDevis, s.enregistrementDevis, s.journalDevis, s.indicesDevis, s.dupliqueDe,
        s.devisEnregistre, s.message, vm::effacerMessage, vm::modifierDevis, vm::enregistrerDevis,
        vm::dupliquerDevis, vm::pdfImpressionDevis, vm::textesTypes, vm.tarifsTransport, onFermer,
    ) { d ->
        if (d.numeroDi > 0) VBouton("Ouvrir le dossier", { ouvrirFiche(d.numeroDi) }, icone = Icons.Outlined.FolderOpen)
        // Only "Ouvrir le dossier" depends on numeroDi being positive. These three tool buttons
        // are composed unconditionally inside outils.
        VBouton("Note de calcul", vm::noteDeCalcul, couleur = VColors.encreDouce)
        VBouton("Débit matière", vm::ouvrirDebitMatiere, couleur = VColors.encreDouce)
        VBouton("Pointages FAB", vm::ouvrirPointagesFab, couleur = VColors.encreDouce)
    }
    // The DI number falls back to 0 when no devis is open. A note for DI 0 would then be titled
    // "Note de calcul R0 du DI 0" and saved as Note_de_calcul_R0_DI_0.pdf.
    val di = s.devis?.numeroDi ?: 0L
    // The note window stays composed as long as noteDeCalculAOuvrir is non-null. Closing it
    // reports back through noteDeCalculOuverte.
    s.noteDeCalculAOuvrir?.let {
        // The DI is part of the suggested file name. DI 1234 gives Note_de_calcul_R0_DI_1234.pdf.
        FenetrePdf("Note de calcul R0 du DI $di", PdfFenetre.Disponible(it), "Note_de_calcul_R0_DI_$di.pdf",
            onFermer = vm::noteDeCalculOuverte, onMessage = vm::afficherMessage)
    }
    // The débit matière dialog is driven by the debitMatiere state alone. It receives the DI as
    // text and routes every edit, reload and close back to the view-model.
    s.debitMatiere?.let {
        DetailsDebitMatiereDialog(
            it, s.enteteDossier, di.toString(),
            onModifier = vm::modifierDetailsDebitMatiere,
            onRechargerPdf = vm::chargerPdfDebitMatiere,
            onRechargerDetails = vm::chargerDetailsDebitMatiere,
            onFermer = vm::fermerDebitMatiere,
            onAbandonner = { vm.abandonnerDebitMatiere() },
            onMessage = vm::afficherMessage,
        )
    }
    // These screen-level dialogs are composed after the editor and ignore its fenetre state, so
    // each can be open alongside any editor sub-window.
    s.pointagesFab?.let { PointagesFabDialog(it, onFermer = { vm.fermerPointagesFab() }) }
}

/** Éditeur commun : en-tête, client, détails, textes, lignes, totaux et options du devis. */
@Composable
internal fun EditeurDevis(
    devis: Devis?,
    chargement: Chargement,
    enregistrement: Boolean,
    journal: String?,
    indices: String?,
    dupliqueDe: String?,
    enregistre: Devis?,
    message: String?,
    onEffacerMessage: () -> Unit,
    onModifier: ((Devis) -> Devis) -> Unit,
    onEnregistrer: (utilisateur: String, journal: String?, indices: String?) -> Unit,
    onDupliquer: (utilisateur: String) -> Unit,
    pdfImpression: suspend (Long) -> ByteArray?,
    textesTypes: suspend () -> TextesTypes?,
    tarifs: TarifsTransport,
    onFermer: () -> Unit,
    outils: @Composable RowScope.(Devis) -> Unit = {},
) {
    // With no devis yet, only the frame and the waiting or error view are composed, and the
    // function returns. No auto-save, index tracking or sub-window exists until a devis arrives.
    val d = devis ?: return CadreFenetre("Devis", onFermer) { Attente(chargement) }
    // With no logged-in user the login is an empty string. That value is then what the save and
    // duplicate callbacks receive.
    val login = Session.utilisateur?.login.orEmpty()
    // Readiness gates the backup indicator, the toolbar and the edit fields. It does not gate the
    // title or the message banner.
    val pret = chargement is Chargement.Charge
    // The auto-save helper is fed the current devis, readiness, the journal text and the last
    // saved devis. Below, it supplies utilisateur, journal and sauvegarder.
    val auto = rememberSauvegardeAuto(d, pret, journal, enregistre)
    // The index manager is built from the devis, the auto-save user and the indices text. Below,
    // it supplies historique, prochainIndice, nouvelIndice and revenir.
    val g = rememberGestionIndices(d, auto.utilisateur, indices)
    // Le devis tel qu'il a été chargé, tant qu'il n'a pas été enregistré depuis.
    val charge = remember(pret, d.numero) { d }
    // A message local to the editor, such as the envoi compta result or a PDF window message. It
    // takes precedence over the view-model message in the banner.
    var note by remember { mutableStateOf<String?>(null) }
    // Names the single open sub-window, and an empty string means none. A value not listed in the
    // when at the end composes nothing.
    var fenetre by remember { mutableStateOf("") }
    // Kept apart from fenetre, so the compta detail PDF can open while the compta dialog is still
    // shown.
    var pdfCompta by remember { mutableStateOf<ByteArray?>(null) }
    // Held as a MutableState object rather than a delegated var, because chargerApercuDevis
    // receives it and writes the preview state into it.
    val apercu = remember { mutableStateOf<PdfFenetre>(PdfFenetre.Chargement) }
    // A request counter. Each increment changes the LaunchedEffect key, which cancels any running
    // load and starts a new one.
    var demandeApercu by remember { mutableIntStateOf(0) }
    // The counter starts at 0 and is skipped, so no preview loads on first composition. Only the
    // Aperçu PDF button or a retry starts a load.
    LaunchedEffect(demandeApercu) {
        // The devis number is parsed to a Long. A blank or non-numeric number gives null, and the
        // wrapper then returns null without calling pdfImpression.
        if (demandeApercu > 0) chargerApercuDevis({ it?.let { n -> pdfImpression(n) } }, d.numero.toLongOrNull(), apercu)
    }
    // Saving first writes an auto-save backup with the ENREGISTREMENT motif. It then passes the
    // login, and the journal and index history as JSON, to onEnregistrer; each is null when
    // absent.
    val enregistrer = {
        auto.sauvegarder(d, MotifSauvegarde.ENREGISTREMENT)
        onEnregistrer(login, auto.journal?.versJson(), g.historique?.versJson())
    }

    // A blank number shows as "nouveau". A duplicate of devis 125 gets the suffix " (copie du
    // devis N° 125)".
    val titre = "Devis N° ${d.numero.ifBlank { "nouveau" }} – indice ${d.indice}" +
        (dupliqueDe?.let { " (copie du devis N° $it)" } ?: "")
    // The backup indicator appears only once the devis is loaded. Clicking it opens the backups
    // window.
    CadreFenetre(titre, onFermer, actions = { if (pret) IndicateurSauvegarde(auto) { fenetre = "sauvegardes" } }) {
        Column(Modifier.fillMaxSize()) {
            BandeauDevisOuvert(d.numero)
            (note ?: message)?.let { m ->
                Row(Modifier.fillMaxWidth().background(VColors.bleuSection).padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // The weight pushes the close button to the row's end, however long the
                    // message is.
                    Text(m, Modifier.weight(1f), color = VColors.encre, fontSize = 13.sp)
                    // Clearing resets both the local note and the view-model message. Either one
                    // may be the message on display, so clearing only one could leave the other
                    // showing.
                    VBoutonIcone(Icons.Outlined.Close, { note = null; onEffacerMessage() }, couleur = VColors.encreDouce, taille = 24, description = "Effacer le message")
                }
            }
            // While loading or after an error, the banner and messages stay visible. Returning
            // from the Column then hides every button and field.
            if (!pret) return@Column Attente(chargement)
            FlowRow(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // While a save runs, the label changes and the button is disabled, so a second
                // save cannot start on top of it.
                VBouton(if (enregistrement) "Enregistrement…" else "Enregistrer", enregistrer, icone = Icons.Outlined.Save,
                    actif = !enregistrement, plein = true)
                // Duplication needs a numeric devis number, so a devis that has never been
                // numbered cannot be duplicated. It is also blocked during a save.
                VBouton("Dupliquer", { onDupliquer(login) }, icone = Icons.Outlined.ContentCopy,
                    actif = !enregistrement && d.numero.toLongOrNull() != null)
                // The preview is reset to Chargement before the counter is bumped. The window then
                // shows the loading state instead of the previous PDF.
                VBouton("Aperçu PDF", { apercu.value = PdfFenetre.Chargement; fenetre = "apercu"; demandeApercu++ }, icone = Icons.Outlined.Print)
                VBouton("Envoi compta", { fenetre = "compta" }, icone = Icons.Outlined.AccountBalance)
                // A new index also triggers a save, so it is disabled while one is already
                // running.
                VBouton("Nouvel indice", { fenetre = "nouvel indice" }, icone = Icons.Outlined.AddCircleOutline, actif = !enregistrement)
                VBouton("Indices", { fenetre = "indices" }, icone = Icons.Outlined.History)
                // Screen-specific tools go last in the row. The dossier screen passes none, so
                // nothing is added there.
                outils(d)
            }
            // Only this column scrolls, which keeps the banner and the toolbar fixed above the
            // fields.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // All three sections report edits as transforms through onModifier. Each change is
                // therefore applied to the latest devis held by the view-model, not to the one
                // captured at composition.
                ChampsDevis(d, onModifier)
                TextesDevis(d, onModifier, textesTypes)
                // The Taxi and Déplacement buttons only switch fenetre. The lines themselves are
                // added by the dialogs in the when below.
                LignesDevis(d, onModifier, onTaxi = { fenetre = "taxi" }, onDeplacement = { fenetre = "deplacement" })
            }
        }
    }

    // Each branch closes by resetting fenetre to empty. Added transport lines take their id from
    // nouvelId on the growing accumulator, so three Déplacement lines on a devis with ids 4 and 7
    // get -1, -2, -3. Envoi compta marks the devis unsaved when it differs from the last saved
    // devis, or from the loaded one before any save. New index and return to an index both record
    // a CHANGEMENT_INDICE backup, but only a new index is saved. Restoring a backup first keeps
    // the current devis with AVANT_RESTAURATION.
    when (fenetre) {
        "taxi" -> TaxiExpressDialog(d, tarifs, onAjouter = { designation, prix ->
            onModifier { it.copy(lignes = it.lignes + LigneDevis(nouvelId(it.lignes.map { l -> l.id }), designation = designation,
                moFo = "FO", quantite = 1.0, prixVente = prix)) }
            fenetre = ""
        }, onFermer = { fenetre = "" })
        "deplacement" -> DeplacementDialog(
            d, itineraire = { a, b -> tarifs.itineraire?.invoke(a, b) ?: error("itinéraire introuvable") },
            carte = tarifs.carte, carburants = tarifs.carburants,
            onAjouter = { lignes ->
                onModifier { dv ->
                    lignes.fold(dv) { acc, l ->
                        acc.copy(lignes = acc.lignes + LigneDevis(nouvelId(acc.lignes.map { it.id }), designation = l.designation,
                            moFo = l.moFo, quantite = l.quantite, prixVente = l.prixVente))
                    }
                }
                fenetre = ""
            }, onFermer = { fenetre = "" })
        "compta" -> EnvoiComptaDialog(d, nonEnregistre = d != (enregistre ?: charge),
            onVoirPdf = { pdfCompta = DevisComptaPdf.build(d) }, onEnvoye = { note = it; fenetre = "" }, onFermer = { fenetre = "" })
        "apercu" -> FenetrePdf("Aperçu du devis N° ${d.numero}", apercu.value, "Devis_${d.numero}_indice_${d.indice}.pdf",
            onFermer = { fenetre = "" }, onMessage = { note = it }, onReessayer = { demandeApercu++ })
        "nouvel indice" -> ConfirmationNouvelIndice(d.indice, g.prochainIndice(d), onValider = {
            fenetre = ""
            // L'indice en cours est figé dans l'historique ; le devis passe au suivant et il est enregistré.
            val suivant = g.nouvelIndice(d)
            onModifier { suivant }
            auto.sauvegarder(suivant, MotifSauvegarde.CHANGEMENT_INDICE)
            onEnregistrer(login, auto.journal?.versJson(), g.historique?.versJson())
        }, onFermer = { fenetre = "" })
        "indices" -> FenetreIndices(g, d, onRevenir = { v ->
            fenetre = ""
            val revenu = g.revenir(d, v)
            onModifier { revenu }
            auto.sauvegarder(revenu, MotifSauvegarde.CHANGEMENT_INDICE)
        }, onFermer = { fenetre = "" })
        "sauvegardes" -> FenetreSauvegardes(auto, d, onRestaurer = { s ->
            fenetre = ""
            auto.sauvegarder(d, MotifSauvegarde.AVANT_RESTAURATION)
            onModifier { s.devis }
        }, onFermer = { fenetre = "" })
    }
    // Set by the compta dialog's onVoirPdf from DevisComptaPdf.build. It sits outside the when, so
    // it can show over that dialog, and closing it clears only pdfCompta.
    pdfCompta?.let {
        FenetrePdf("Détail du devis N° ${d.numero}", PdfFenetre.Disponible(it), nomPdfCompta(d),
            onFermer = { pdfCompta = null }, onMessage = { note = it })
    }
}

// Chargement en cours ou en échec.
@Composable
private fun Attente(chargement: Chargement) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // An Erreur shows its message in red. Any other state shows the spinner.
        if (chargement is Chargement.Erreur) Text(chargement.message, color = VColors.rougeVif)
        else CircularProgressIndicator(color = VColors.bleu)
    }
}

/** Identifiant négatif pour un élément nouveau, sous le plus petit déjà pris (le serveur attribue le vrai). */
internal fun nouvelId(ids: List<Long>): Long = minOf(0L, ids.minOrNull() ?: 0L) - 1

// En-tête, client, détails techniques et options.
@Composable
private fun ChampsDevis(d: Devis, onModifier: ((Devis) -> Devis) -> Unit) {
    // Turns a receiver transform into an onModifier call on the latest devis. Each field handler
    // can then copy a single property without touching the others.
    fun m(t: Devis.() -> Devis) = onModifier { it.t() }
    VSection("Devis") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            VChampDate(d.date, { v -> m { copy(date = v) } }, Modifier.weight(1f), libelle = "Date")
            VChamp(d.numeroDossier, { v -> m { copy(numeroDossier = v) } }, Modifier.weight(1f), libelle = "N° dossier")
            VChamp(d.numeroOt, { v -> m { copy(numeroOt = v) } }, Modifier.weight(1f), libelle = "N° OT")
            VChamp(d.vRef, { v -> m { copy(vRef = v) } }, Modifier.weight(1f), libelle = "V/Réf.")
            VChamp(d.numeroContrat, { v -> m { copy(numeroContrat = v) } }, Modifier.weight(1f), libelle = "N° contrat")
            VChamp(d.imputation, { v -> m { copy(imputation = v) } }, Modifier.weight(1f), libelle = "Imputation")
            VChamp(d.redacteur, { v -> m { copy(redacteur = v) } }, Modifier.weight(1f), libelle = "Rédacteur")
        }
    }
    VSection("Client") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            VChamp(d.societe, { v -> m { copy(societe = v) } }, Modifier.weight(2f), libelle = "Société")
            VChamp(d.site, { v -> m { copy(site = v) } }, Modifier.weight(2f), libelle = "Site")
            VChamp(d.civilite, { v -> m { copy(civilite = v) } }, Modifier.weight(0.7f), libelle = "Civilité")
            VChamp(d.demandeur, { v -> m { copy(demandeur = v) } }, Modifier.weight(2f), libelle = "Demandeur")
            VChamp(d.email, { v -> m { copy(email = v) } }, Modifier.weight(2f), libelle = "Email")
        }
    }
    VSection("Détails techniques") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            VChampDecimal(d.pression, { v -> m { copy(pression = v) } }, Modifier.weight(1f), libelle = "Pression (bar)")
            VChampDecimal(d.temperature, { v -> m { copy(temperature = v) } }, Modifier.weight(1f), libelle = "Température (°C)")
            VChamp(d.unite, { v -> m { copy(unite = v) } }, Modifier.weight(1.5f), libelle = "Unité")
            VChamp(d.appareil, { v -> m { copy(appareil = v) } }, Modifier.weight(1.5f), libelle = "Appareil")
            VChamp(d.delaisType, { v -> m { copy(delaisType = v) } }, Modifier.weight(1f), libelle = "Type de délai")
            VChamp(d.delais, { v -> m { copy(delais = v) } }, Modifier.weight(1f), libelle = "Délais")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            VChamp(d.observations, { v -> m { copy(observations = v) } }, Modifier.weight(1f), 3, libelle = "Observations")
            VChamp(d.remarque, { v -> m { copy(remarque = v) } }, Modifier.weight(1f), 3, libelle = "Remarque")
        }
    }
    VSection("Options") {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            VCase(d.enConcurrence, { v -> m { copy(enConcurrence = v) } }, "En concurrence")
            VCase(d.sousTraite, { v -> m { copy(sousTraite = v) } }, "Sous-traité")
            VCase(d.attachementSigne, { v -> m { copy(attachementSigne = v) } }, "Attachement signé")
            VCase(d.plusValue, { v -> m { copy(plusValue = v) } }, "Plus-value")
            // The amount field appears only while Plus-value is checked. Unchecking it hides the
            // field but leaves montantPlusValue in the devis unchanged.
            if (d.plusValue) VChampDecimal(d.montantPlusValue, { v -> m { copy(montantPlusValue = v) } }, Modifier.width(180.dp), libelle = "Montant plus-value")
        }
    }
}

/**
 * Maps each text kind to its list on the devis. The three extensions here must agree kind by kind,
 * and because each when is an expression over the enum, a new kind needs a branch in all three.
 */
private fun SorteTexte.textes(d: Devis) = when (this) {
    SorteTexte.FUITES -> d.typesFuites
    SorteTexte.PIECES -> d.typesPieces
    SorteTexte.CHARGES -> d.chargesClient
}

/**
 * Writes a kind's list back through copy, leaving the other two lists untouched.
 */
private fun SorteTexte.avec(d: Devis, l: List<TexteDevis>) = when (this) {
    SorteTexte.FUITES -> d.copy(typesFuites = l)
    SorteTexte.PIECES -> d.copy(typesPieces = l)
    SorteTexte.CHARGES -> d.copy(chargesClient = l)
}

/**
 * The catalogue list for charges comes from typesCharges, while the devis list is chargesClient. A
 * null catalogue or missing list gives an empty list, so the menu offers only "Texte libre".
 */
private fun SorteTexte.catalogue(t: TextesTypes?): List<TexteType> = when (this) {
    SorteTexte.FUITES -> t?.typesFuites
    SorteTexte.PIECES -> t?.typesPieces
    SorteTexte.CHARGES -> t?.typesCharges
}.orEmpty()

// Textes du devis par sorte, à saisir ou à prendre dans le catalogue des textes types.
@Composable
private fun TextesDevis(d: Devis, onModifier: ((Devis) -> Devis) -> Unit, textesTypes: suspend () -> TextesTypes?) {
    // The catalogue is requested once, when this section enters composition, and is shared by all
    // three kinds. A failure is caught and leaves the catalogue null, just as while it is loading.
    val catalogue by produceState<TextesTypes?>(null) { value = runCatching { textesTypes() }.getOrNull() }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // The order of the enum entries sets the order of the columns.
        SorteTexte.entries.forEach { sorte ->
            var menu by remember { mutableStateOf(false) }
            // Reads the kind's list from the devis passed to the transform, not from d, so
            // successive edits build on each other.
            fun changer(t: (List<TexteDevis>) -> List<TexteDevis>) = onModifier { sorte.avec(it, t(sorte.textes(it))) }
            // Ids are taken from this kind's list only. An empty list gives -1, and a list holding
            // -1 gives -2.
            fun ajouter(texte: String) = changer { l -> l + TexteDevis(nouvelId(l.map { it.id }), texte) }
            VSection(sorte.libelle, Modifier.weight(1f), icone = sorte.icone, entete = {
                Box {
                    VBoutonIcone(Icons.Outlined.Add, { menu = true }, taille = 26, description = "Ajouter : ${sorte.libelle}")
                    DropdownMenu(menu, { menu = false }) {
                        // "Texte libre" adds an empty entry for the user to fill in.
                        DropdownMenuItem({ Text("Texte libre") }, { menu = false; ajouter("") })
                        sorte.catalogue(catalogue).forEach { t ->
                            DropdownMenuItem({ Text(t.lib) }, { menu = false; ajouter(t.lib) })
                        }
                    }
                }
            }) {
                // Edits and removals find their entry by id. Two entries with the same id in one
                // list would be changed or removed together.
                sorte.textes(d).forEach { t ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        VChamp(t.texte, { v -> changer { l -> l.map { if (it.id == t.id) it.copy(texte = v) else it } } }, Modifier.weight(1f))
                        VBoutonIcone(Icons.Outlined.Delete, { changer { l -> l.filter { it.id != t.id } } },
                            couleur = VColors.rouge, taille = 26, description = "Retirer le texte")
                    }
                }
            }
        }
    }
}

// Lignes chiffrées, leurs totaux MO/FO et la remise.
@Composable
private fun LignesDevis(d: Devis, onModifier: ((Devis) -> Devis) -> Unit, onTaxi: () -> Unit, onDeplacement: () -> Unit) {
    // Changes the single line with this id, applying the transform to the latest devis.
    fun ligne(id: Long, t: LigneDevis.() -> LigneDevis) = onModifier { dv -> dv.copy(lignes = dv.lignes.map { if (it.id == id) it.t() else it }) }
    // A new line holds only a fresh negative id, and every other field keeps the LigneDevis
    // defaults.
    VSection("Chiffrage", entete = {
        VBouton("Ajouter une ligne", { onModifier { it.copy(lignes = it.lignes + LigneDevis(nouvelId(it.lignes.map { l -> l.id }))) } },
            icone = Icons.Outlined.Add)
        VBouton("Taxi / Express", onTaxi, icone = Icons.Outlined.LocalShipping)
        VBouton("Déplacement", onDeplacement, icone = Icons.Outlined.DirectionsCar)
    }) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The header weights must match the weights of the cells in each line below. The
            // trailing box reserves the width of the delete button column.
            listOf("Référence" to 1f, "Désignation" to 4f, "MO/FO" to 0.7f, "Quantité" to 0.9f, "Prix de vente" to 1.1f, "Total HT" to 1.1f)
                .forEach { (t, p) -> Text(t, Modifier.weight(p), color = VColors.encreDouce, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
            Box(Modifier.width(32.dp))
        }
        d.lignes.forEach { l ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                VChamp(l.reference, { v -> ligne(l.id) { copy(reference = v) } }, Modifier.weight(1f))
                VChamp(l.designation, { v -> ligne(l.id) { copy(designation = v) } }, Modifier.weight(4f))
                // Input is uppercased and cut to two characters. Typing "fo" stores "FO", and
                // "mof" stores "MO".
                VChamp(l.moFo, { v -> ligne(l.id) { copy(moFo = v.uppercase().take(2)) } }, Modifier.weight(0.7f), alignement = TextAlign.Center)
                VChampDecimal(l.quantite, { v -> ligne(l.id) { copy(quantite = v) } }, Modifier.weight(0.9f))
                VChampDecimal(l.prixVente, { v -> ligne(l.id) { copy(prixVente = v) } }, Modifier.weight(1.1f))
                // The line total is read from the line and shown read-only, so it changes only
                // through quantity or price.
                Text(formatMonetaire(l.totalHt), Modifier.weight(1.1f), textAlign = TextAlign.End, fontWeight = FontWeight.SemiBold)
                VBoutonIcone(Icons.Outlined.Delete, { onModifier { dv -> dv.copy(lignes = dv.lignes.filter { it.id != l.id }) } },
                    couleur = VColors.rouge, taille = 26, description = "Supprimer la ligne")
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Les totaux MO/FO viennent des lignes quand elles sont toutes classées, sinon de la saisie.
            if (d.lignesToutesClassees) {
                // With every line classed, the MO and FO totals are displayed from the devis and
                // cannot be edited.
                Text("MO : ${formatMonetaire(d.totalMo)}   FO : ${formatMonetaire(d.totalFo)}", color = VColors.encreDouce)
            } else {
                // The manual totals are editable only while some line is unclassed. Their stored
                // values stay in the devis when the lines become classed.
                VChampDecimal(d.totalHtMo, { v -> onModifier { it.copy(totalHtMo = v) } }, Modifier.width(150.dp), libelle = "Total MO saisi")
                VChampDecimal(d.totalHtFo, { v -> onModifier { it.copy(totalHtFo = v) } }, Modifier.width(150.dp), libelle = "Total FO saisi")
            }
            Box(Modifier.weight(1f))
            Text("Total HT ${formatMonetaire(d.totalHt)}", color = VColors.encreDouce)
            // The remise is entered as a percentage. The remised total beside it is read from the
            // devis, not computed here.
            VChampDecimal(d.remiseGlobale, { v -> onModifier { it.copy(remiseGlobale = v) } }, Modifier.width(120.dp), libelle = "Remise %")
            Text("Total remisé ${formatMonetaire(d.totalRemise)}", color = VColors.encre, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}
