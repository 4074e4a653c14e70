/*
 * Assembles the dossier screen from its parts: the tab rail, the selected tab, the control panel
 * and the action column, over the DossierViewModel's state. A spinner shows during the first load,
 * an error with a retry when it fails, and messages and errors pass through a snackbar. Quitting,
 * by the action tile or by each new demandeFermeture from the window, asks first when the dossier
 * has unsaved changes. The dialogs whose state lives in the view-model (devis, débit matière,
 * pointages FAB, transformation en forfait) are shown here whenever that state is set.
 */
package com.quaneza.telranex2.web.dossier

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.telranex2.model.FicheOlympe
import com.quaneza.telranex2.presentation.Chargement
import com.quaneza.telranex2.presentation.DossierState
import com.quaneza.telranex2.presentation.DossierViewModel
import com.quaneza.telranex2.presentation.OngletDossier
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.components.isoAujourdhui
import com.quaneza.telranex2.web.dossier.onglets.ActionAttachement
import com.quaneza.telranex2.web.dossier.onglets.ConfirmationDevis
import com.quaneza.telranex2.web.dossier.onglets.DetailsDebitMatiereDialog
import com.quaneza.telranex2.web.dossier.onglets.DevisDialog
import com.quaneza.telranex2.web.dossier.onglets.FenetrePdf
import com.quaneza.telranex2.web.dossier.onglets.FenetrePhotoHd
import com.quaneza.telranex2.web.dossier.onglets.FicheOlympeDialog
import com.quaneza.telranex2.web.dossier.onglets.OngletAttachement
import com.quaneza.telranex2.web.dossier.onglets.OngletBilan
import com.quaneza.telranex2.web.dossier.onglets.OngletBureauEtudes
import com.quaneza.telranex2.web.dossier.onglets.OngletCcpu
import com.quaneza.telranex2.web.dossier.onglets.OngletDemandeInfos
import com.quaneza.telranex2.web.dossier.onglets.OngletJournal
import com.quaneza.telranex2.web.dossier.onglets.OngletPrisesDeCotes
import com.quaneza.telranex2.web.dossier.onglets.PointagesFabDialog
import com.quaneza.telranex2.web.dossier.onglets.TransformationForfaitDialog
import com.quaneza.telranex2.web.dossier.onglets.ficheOlympeDe
import com.quaneza.telranex2.presentation.PdfFenetre
import com.quaneza.telranex2.web.theme.VColors
import kotlinx.coroutines.launch

/** Ce qu'une demande de fermeture doit faire : fermer tout de suite ou demander d'enregistrer. */
internal enum class Fermeture { FERMER, DEMANDER }

/** Un dossier modifié demande d'abord s'il faut enregistrer ; sinon il se ferme. */
internal fun decisionFermeture(s: DossierState): Fermeture = if (s.modifie) Fermeture.DEMANDER else Fermeture.FERMER

/**
 * Écran d'un dossier. [onFermer] le quitte ; chaque incrément de [demandeFermeture] (bouton de
 * fermeture de la fenêtre) vaut un clic sur « Quitter ».
 */
@Composable
fun EcranDossier(vm: DossierViewModel, onFermer: () -> Unit, demandeFermeture: Int = 0) {
    val s by vm.state.collectAsState()
    val portee = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    var confirmerFermeture by remember { mutableStateOf(false) }
    // Documents shown in the program: a BE PDF (title, bytes) and an HD photo (title, jpeg).
    var pdfBE by remember { mutableStateOf<Pair<String, ByteArray>?>(null) }
    var photo by remember { mutableStateOf<Pair<String, ByteArray>?>(null) }
    var ficheOlympe by remember { mutableStateOf<FicheOlympe?>(null) }

    val quitter = {
        when (decisionFermeture(vm.state.value)) {
            Fermeture.FERMER -> onFermer()
            Fermeture.DEMANDER -> confirmerFermeture = true
        }
    }
    // The first value is the count already reached when the screen opens; only later increments
    // are requests.
    val premiereDemande = remember { demandeFermeture }
    LaunchedEffect(demandeFermeture) { if (demandeFermeture != premiereDemande) quitter() }

    // Message or error → snackbar, then cleared so the same text can come back.
    // Without a header, the error belongs to the load-error screen below, not to the snackbar.
    LaunchedEffect(s.message, s.erreur) {
        ((if (s.entete != null) s.erreur else null) ?: s.message)?.let { snackbar.showSnackbar(it); vm.effacerMessage() }
    }
    val aVenir: (String) -> Unit = { vm.afficherMessage("$it : à venir.") }

    Box(Modifier.fillMaxSize().background(VColors.fond)) {
        when {
            s.chargement -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = VColors.bleu)
                Spacer(Modifier.height(12.dp))
                Text("Chargement du dossier…", color = VColors.encreDouce)
            }
            s.entete == null && s.erreur != null -> Column(Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Le dossier n'a pas pu être chargé : ${s.erreur}", color = VColors.rougeVif)
                Spacer(Modifier.height(12.dp))
                VBouton("Réessayer", { vm.recharger() })
            }
            else -> Row(Modifier.fillMaxSize()) {
                ColonneOnglets(
                    actif = s.onglet,
                    onOnglet = remember(vm) { OuvrirOngletReference(vm) },
                    onModifImput = { aVenir("Modif Imput") },
                    onModifDi = { aVenir("Modif DI C/S") },
                )
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    ContenuOnglet(vm, s, aVenir, { t, b -> pdfBE = t to b }, { t, b -> photo = t to b },
                        { action, a ->
                            when (action) {
                                ActionAttachement.TRANS_FORFAIT -> vm.demanderTransformationForfait(a.id)
                                ActionAttachement.FICHE_OLYMPE -> ficheOlympe = ficheOlympeDe(s.entete, s.demandeInfos, a)
                                else -> aVenir(action.libelle(a))
                            }
                        })
                }
                PanneauControle(
                    s.controle,
                    onRevisionPrecedente = { vm.revisionControle(-1) },
                    onRevisionSuivante = { vm.revisionControle(+1) },
                    modifier = Modifier.width(340.dp).fillMaxHeight(),
                )
                ColonneActions(onAction = { a ->
                    when (a) {
                        ActionDossier.QUITTER -> quitter()
                        ActionDossier.ENREGISTRER -> vm.enregistrer()
                        ActionDossier.CHIFFRAGE -> vm.ouvrirDevis(isoAujourdhui())
                        else -> aVenir(a.libelle)
                    }
                })
            }
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    // ── Fenêtres ──
    if (s.devis != null || s.chargementDevis is Chargement.EnCours) DevisDialog(vm = vm, onFermer = vm::fermerDevis)
    s.debitMatiere?.let { f ->
        DetailsDebitMatiereDialog(
            f, s.entete, s.demandeInfos.numeroDossier,
            onModifier = vm::modifierDetailsDebitMatiere,
            onRechargerPdf = vm::chargerPdfDebitMatiere,
            onRechargerDetails = vm::chargerDetailsDebitMatiere,
            onFermer = vm::fermerDetailsDebitMatiere,
            onAbandonner = { vm.abandonnerDetailsDebitMatiere() },
            onMessage = vm::afficherMessage,
        )
    }
    s.pointagesFab?.let { PointagesFabDialog(it, onFermer = { vm.fermerPointagesFab() }) }
    s.transformationForfait?.let { t ->
        TransformationForfaitDialog(t, onPoursuivre = vm::poursuivreTransformationForfait, onAnnuler = vm::annulerTransformationForfait)
    }
    ficheOlympe?.let { f ->
        FicheOlympeDialog(
            f, onFermer = { ficheOlympe = null },
            // Rien ne peut encore enregistrer une fiche Olympe.
            onValider = { aVenir("Enregistrement de la fiche Olympe") },
            onOuvrirCommande = { aVenir("Ouverture de la commande $it") },
        )
    }
    pdfBE?.let { (titre, pdf) ->
        FenetrePdf(titre, PdfFenetre.Disponible(pdf), "$titre.pdf", onFermer = { pdfBE = null }, onMessage = vm::afficherMessage)
    }
    photo?.let { (titre, jpeg) -> FenetrePhotoHd(jpeg, titre, onFermer = { photo = null }) }
    if (confirmerFermeture) {
        ConfirmationDevis(
            titre = "Enregistrer avant de quitter ?",
            texte = "Le dossier a des modifications non enregistrées. Elles sont enregistrées, puis le dossier se ferme.",
            bouton = "Enregistrer et quitter",
            icone = Icons.Outlined.Save,
            onValider = {
                confirmerFermeture = false
                // The dossier closes only once the save went through; a failed save keeps it open
                // with its error.
                portee.launch { vm.enregistrer().join(); if (!vm.state.value.modifie) onFermer() }
            },
            onFermer = { confirmerFermeture = false },
            onSansEnregistrer = { confirmerFermeture = false; onFermer() },
        )
    }
}

// Contenu de l'onglet choisi, relié aux membres du view-model.
@Composable
private fun ContenuOnglet(
    vm: DossierViewModel,
    s: DossierState,
    aVenir: (String) -> Unit,
    onPdf: (String, ByteArray) -> Unit,
    onPhoto: (String, ByteArray) -> Unit,
    onActionAttachement: (ActionAttachement, com.quaneza.telranex2.model.Attachement) -> Unit,
) {
    when (s.onglet) {
        OngletDossier.DEMANDE_INFOS -> OngletDemandeInfos(s.demandeInfos, vm::modifierDemandeInfos)
        OngletDossier.BUREAU_ETUDES -> OngletBureauEtudes(
            s.bureauEtudes, s.chargementBE, s.noteDeCalculR0,
            onRecharger = vm::chargerBureauEtudes,
            onRechargerNote = vm::chargerNoteDeCalculR0,
            onOuvrirPdf = { type -> vm.ouvrirPdfBE(type) { onPdf(type.libelle, it) } },
            onSupprimer = { vm.supprimerDocumentBE(it) },
            onDebitMatiere = vm::ouvrirDetailsDebitMatiere,
            onPointagesFab = vm::ouvrirPointagesFab,
        )
        OngletDossier.PRISES_COTES -> OngletPrisesDeCotes(
            cotes = s.prisesDeCotes, chargement = s.chargementCotes, onRecharger = vm::chargerPrisesDeCotes,
            photosActivees = s.photosActivees, onBasculerPhoto = vm::basculerPhoto,
            photoHd = s.photoHd, onAfficherPhoto = vm::afficherPhoto,
            onOuvrirPhoto = { jpeg, id -> onPhoto("Photo $id", jpeg) },
            onMessage = vm::afficherMessage,
        )
        OngletDossier.CCPU -> OngletCcpu(
            ccpu = s.ccpu, chargement = s.chargementCcpu, onRecharger = vm::chargerCcpu,
            onSupprimerTige = { vm.supprimerTigeEcrou(it) }, onSupprimerTole = { vm.supprimerTole(it) },
            onMessage = vm::afficherMessage,
        )
        OngletDossier.BILAN -> OngletBilan(
            chargement = s.chargementBilans, onRecharger = vm::chargerBilans,
            bilans = s.bilans, selection = s.bilanSelectionne, onSelection = vm::selectionnerBilan,
            onModifier = vm::modifierBilan, onSupprimer = { vm.supprimerBilanSelectionne() },
            onCopieDevis = { aVenir("Copie vers un nouveau devis") },
        )
        OngletDossier.ATTACHEMENT -> OngletAttachement(
            s.attachements, s.chargementAttachements, s.attachementSelectionne, s.pdfAttachement,
            onRecharger = vm::chargerAttachements,
            onSelection = vm::selectionnerAttachement,
            onRechargerPdf = vm::chargerPdfAttachement,
            onAction = onActionAttachement,
            onMessage = vm::afficherMessage,
        )
        // Ni état, ni dépôt, ni route pour ces deux onglets.
        OngletDossier.FDS_FT, OngletDossier.HAB_TECH -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("${s.onglet.libelle} : à venir.", color = VColors.encreDouce)
        }
        OngletDossier.JOURNAL -> OngletJournal(
            s.journal, s.chargementJournal, onRecharger = vm::chargerJournal,
            detail = s.detailJournal, onChoisir = vm::afficherEvenement,
        )
    }
}
