/*
 * Exercises the dossier screen through its own UI. Each test builds a DossierViewModel over either
 * the in-memory demo repository (dossier 1594) or a repository bound to a newly started test
 * server (dossiers 24101 and 24102). ecran mounts EcranDossier in a 1900×1150 window, waits for
 * loading to end, then runs the test body. The body acts by text or content description and polls
 * vm.state for up to 15 s for the outcome. The PER_CLASS lifecycle allows a non-static @AfterAll
 * that stops every server serveurRepo started.
 */
package com.quaneza.telranex2.web.dossier

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runSkikoComposeUiTest
import com.quaneza.telranex2.data.api.TelranexApi
import com.quaneza.telranex2.data.repository.DemoDossierRepository
import com.quaneza.telranex2.data.repository.DossierRepository
import com.quaneza.telranex2.data.repository.MypressoDossierRepository
import com.quaneza.telranex2.model.DemandeInfos
import com.quaneza.telranex2.presentation.DetailJournal
import com.quaneza.telranex2.presentation.DossierViewModel
import com.quaneza.telranex2.presentation.OngletDossier
import com.quaneza.telranex2.presentation.PhotoHd
import com.quaneza.telranex2.stubs.Serveurs
import com.quaneza.telranex2.web.theme.TelranexTheme
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Les travaux de l'écran dossier, par l'écran lui-même, en démo ou sur le serveur de remplacement. */
@OptIn(ExperimentalTestApi::class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EcranDossierTest {
    // A fresh stand-in backend per test, so saves in one test are not seen by another.
    private val serveurs = mutableListOf<com.quaneza.telranex2.stubs.ServeurStub>()
    /**
     * Each call starts a new server and records it for arreter, so saves made by one test are not
     * seen by another.
     */
    private fun serveurRepo(): DossierRepository =
        MypressoDossierRepository(TelranexApi(Serveurs.backend().also { serveurs += it }.url))

    /**
     * This runs once after all tests, which PER_CLASS allows on an instance method.
     */
    @AfterAll
    fun arreter() = serveurs.forEach { it.arreter() }

    // Large window: rails, tab, control panel and photo preview side by side.
    private fun ecran(vm: DossierViewModel, fermer: () -> Unit = {}, demande: () -> Int = { 0 }, test: SkikoComposeUiTest.() -> Unit) =
        runSkikoComposeUiTest(Size(1900f, 1150f)) {
            // demande() is read during composition. When the lambda reads Compose state, raising
            // that state recomposes the screen with the new value, which the last test uses as a
            // window close request.
            setContent { TelranexTheme { EcranDossier(vm, fermer, demande()) } }
            // chargement is polled to false so the test never acts on a dossier that has not
            // finished loading.
            attendre { !vm.state.value.chargement }
            test()
        }

    private fun SkikoComposeUiTest.attendre(condition: () -> Boolean) = waitUntil(timeoutMillis = 15_000, condition = condition)
    private fun SkikoComposeUiTest.attendreTexte(t: String) = attendre { onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Takes the first match, because a label can appear both in a tab and in the panel.
     */
    private fun SkikoComposeUiTest.clic(t: String) = onAllNodesWithText(t).onFirst().performClick()
    private fun SkikoComposeUiTest.clicDescription(d: String) = onAllNodesWithContentDescription(d).onFirst().performClick()
    /**
     * Tabs are clicked by their label.
     */
    private fun SkikoComposeUiTest.onglet(o: OngletDossier) = clic(o.libelle)

    @Test
    fun `ouvrir un dossier et parcourir tous les onglets`() {
        val vm = DossierViewModel(DemoDossierRepository(), 1594)
        ecran(vm) {
            attendreTexte("Désignation du fluide")
            val attendu = mapOf(
                OngletDossier.BUREAU_ETUDES to "Note de calcul R0",
                OngletDossier.PRISES_COTES to "Photo(s) post intervention",
                OngletDossier.CCPU to "Tiges et écrous utilisé",
                OngletDossier.BILAN to "Supprimer bilan select",
                OngletDossier.ATTACHEMENT to "Aucun attachement pour ce dossier.",
                OngletDossier.FDS_FT to "FDS / FT : à venir.",
                OngletDossier.HAB_TECH to "Hab.Tech : à venir.",
                OngletDossier.JOURNAL to "Aucun événement pour ce dossier.",
                OngletDossier.DEMANDE_INFOS to "Désignation du fluide",
            )
            // Each tab is opened in map order and must show its marker text. The map ends on
            // DEMANDE_INFOS, whose marker is also the one awaited on entry.
            attendu.forEach { (o, texte) -> onglet(o); attendreTexte(texte) }
        }
    }

    /**
     * The view model is recreated over the same repository instance, so the reopened dossier can
     * only show the new value if the save reached the repository.
     */
    @Test
    fun `DI modifiee puis enregistree, relue a la reouverture`() {
        val repo = DemoDossierRepository()
        val vm = DossierViewModel(repo, 1594)
        ecran(vm) {
            attendreTexte("Désignation du fluide")
            val avant = vm.state.value.demandeInfos.designationFluide
            // The field is found by its current value, which is read from the state first.
            onNodeWithText(avant).performTextReplacement("Vapeur 40 bar")
            attendre { vm.state.value.modifie }
            clic("Enregistrer")
            attendre { !vm.state.value.modifie }
        }
        val relu = DossierViewModel(repo, 1594)
        // recharger returns a Job, and join makes the assertion wait for the reload.
        runBlocking { relu.recharger().join() }
        assertEquals("Vapeur 40 bar", relu.state.value.demandeInfos.designationFluide)
    }

    @Test
    fun `bilan modifie puis supprime`() {
        val vm = DossierViewModel(DemoDossierRepository(), 1594)
        ecran(vm) {
            onglet(OngletDossier.BILAN)
            attendreTexte("14637 / 14649")
            onNodeWithText("14637 / 14649").performTextReplacement("LOT 9")
            // The edit must reach bilanCourant and set modifie before the selected bilan is
            // deleted.
            attendre { vm.state.value.bilanCourant?.numeroLot == "LOT 9" && vm.state.value.modifie }
            clic("Supprimer bilan select")
            attendreTexte("Aucun bilan pour ce dossier.")
            assertTrue(vm.state.value.bilans.isEmpty())
        }
    }

    @Test
    fun `ligne CCPU supprimee`() {
        val vm = DossierViewModel(DemoDossierRepository(), 1594)
        ecran(vm) {
            onglet(OngletDossier.CCPU)
            attendre { vm.state.value.ccpu.tigesEcrous.isNotEmpty() }
            // Counts the rows of both lists, because the first Supprimer button may belong to
            // either list.
            val avant = vm.state.value.ccpu.tigesEcrous.size + vm.state.value.ccpu.toles.size
            clicDescription("Supprimer")
            attendre { vm.state.value.ccpu.tigesEcrous.size + vm.state.value.ccpu.toles.size == avant - 1 }
        }
    }

    @Test
    fun `prises de cotes et photo HD ouverte`() {
        val vm = DossierViewModel(serveurRepo(), 24101)
        ecran(vm) {
            onglet(OngletDossier.PRISES_COTES)
            // Photos are taken from three lists with nulls dropped. The first one is clicked by
            // its Photo <id> description.
            val photos = { vm.state.value.prisesDeCotes.run { croquis + photosPostIntervention + photosReception }.filterNotNull() }
            attendre { photos().isNotEmpty() }
            clicDescription("Photo ${photos().first().id}")
            // Ouvrir is clicked only once the HD photo is Disponible. The viewer opening is shown
            // by a Fermer control appearing.
            attendre { vm.state.value.photoHd is PhotoHd.Disponible }
            clic("Ouvrir")
            attendre { onAllNodesWithContentDescription("Fermer").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun `PDF du bureau d'etudes et note de calcul R0`() {
        val vm = DossierViewModel(serveurRepo(), 24101)
        ecran(vm) {
            onglet(OngletDossier.BUREAU_ETUDES)
            // R0 drawn in the tab, then a BE document opened in its window.
            attendre { onAllNodesWithContentDescription("Page 1").fetchSemanticsNodes().isNotEmpty() }
            clicDescription("Ouvrir Feuille de saisie")
            attendre { onAllNodesWithContentDescription("Page 1").fetchSemanticsNodes().size == 2 }
        }
    }

    @Test
    fun `debit matiere ouvert, modifie, apercu puis enregistre`() {
        val vm = DossierViewModel(serveurRepo(), 24102)
        ecran(vm) {
            onglet(OngletDossier.BUREAU_ETUDES)
            attendreTexte("Débit mat.")
            // The dialog is opened by its description, and one value is replaced. modifie on
            // debitMatiere must turn true before the preview.
            clicDescription("Détails du débit matière")
            attendreTexte("Détails prix Petroseal")
            onNodeWithText("Boîte inox 316L").performTextReplacement("Boîte inox 304L")
            attendre { vm.state.value.debitMatiere?.modifie == true }
            clic("Aperçu")
            attendreTexte("Calcul coût de fabrication")
            // onLast picks the preview window's Fermer because that window was opened last.
            onAllNodesWithContentDescription("Fermer").onLast().performClick() // the preview window, opened last
            clic("Enregistrer et fermer")
            attendreTexte("Débit matière enregistré")
        }
    }

    @Test
    fun `pointages FAB`() {
        val vm = DossierViewModel(serveurRepo(), 24101)
        ecran(vm) {
            onglet(OngletDossier.BUREAU_ETUDES)
            attendreTexte("Plan de fab")
            clicDescription("Pointages FAB")
            attendreTexte("Par activité")
        }
    }

    @Test
    fun `attachements, PDF et transformation en forfait par un choix`() {
        val vm = DossierViewModel(serveurRepo(), 24102)
        ecran(vm) {
            onglet(OngletDossier.ATTACHEMENT)
            attendre { onAllNodesWithContentDescription("Page 1").fetchSemanticsNodes().isNotEmpty() }
            // The first Imprimer belongs to the PDF viewer. Without a printer the attempt fails
            // with an error that starts with the awaited prefix.
            clic("Imprimer") // the PDF's button (the action tile comes later); no printer here
            attendreTexte("Impression impossible : ")
            clicDescription("Actions")
            clic("Transformer en forfait")
            clic("Transformer")
            // The server asks its questions one at a time (mode, then confirmation): first option each time.
            while (true) {
                // Waits until either the flow is over (null) or a question is pending with no step
                // in progress.
                attendre { vm.state.value.transformationForfait.let { it == null || (it.question != null && !it.enCours) } }
                // A null transformation or a null question ends the loop.
                val q = vm.state.value.transformationForfait?.question ?: break
                clic(q.options.first().libelle)
                // Waits for the answer to be taken into account, so the same question is not
                // answered twice.
                attendre { vm.state.value.transformationForfait?.question != q }
            }
            attendreTexte("transformé en forfait")
            // The fiche Olympe, prefilled from the dossier; nothing can save it yet.
            clicDescription("Actions")
            clic("Ouvrir la fiche Olympe")
            attendreTexte("Commande & facturation")
            // Validating the form does not save it; the screen only shows the pending message.
            clic("Valider")
            attendreTexte("Enregistrement de la fiche Olympe : à venir.")
        }
    }

    @Test
    fun `journal et detail d'un evenement`() {
        val vm = DossierViewModel(serveurRepo(), 24101)
        ecran(vm) {
            onglet(OngletDossier.JOURNAL)
            // The server's dossier 24101 has three journal events. The last one is opened by
            // clicking its motif.
            attendre { vm.state.value.journal.size == 3 }
            val dernier = vm.state.value.journal.last()
            clic(dernier.motif)
            // The detail must belong to the clicked event, checked by matching its id.
            attendre { (vm.state.value.detailJournal as? DetailJournal.Disponible)?.idEvenement == dernier.id }
            attendreTexte("Enregistré par")
        }
    }

    @Test
    fun `revisions du controle`() {
        val vm = DossierViewModel(serveurRepo(), 24102)
        ecran(vm) {
            attendre { vm.state.value.controle.revisionMax > 0 }
            val r = vm.state.value.controle.revision
            // Moves up a revision when below revisionMax, otherwise down. The test relies on the
            // last clickable sibling of the Bilan R label raising the revision and the first
            // lowering it.
            val cible = if (r < vm.state.value.controle.revisionMax) r + 1 else r - 1
            // The arrows either side of « Bilan R… » in the control panel.
            val fleches = onNodeWithText("Bilan R$r").onSiblings().filter(hasClickAction())
            (if (cible > r) fleches.onLast() else fleches.onFirst()).performClick()
            attendre { vm.state.value.controle.revision == cible }
            attendreTexte("Bilan R$cible")
        }
    }

    @Test
    fun `quitter avec des modifications demande d'enregistrer, puis ferme`() {
        val vm = DossierViewModel(DemoDossierRepository(), 1594)
        var fermetures = 0
        ecran(vm, fermer = { fermetures++ }) {
            // Changes the data directly through the view model, which marks the dossier as
            // modified without typing in the UI.
            vm.modifierDemandeInfos { it.copy(observations = "à garder") }
            clic("Quitter")
            attendreTexte("Enregistrer avant de quitter ?")
            // Quitter with changes only asks the question, so fermer must not have been called
            // yet.
            assertEquals(0, fermetures)
            clic("Enregistrer et quitter")
            attendre { fermetures == 1 }
            // Enregistrer et quitter saves, then calls fermer exactly once, and modifie ends
            // false.
            assertTrue(!vm.state.value.modifie)
        }
    }

    @Test
    fun `fermeture de la fenetre sans modification ferme, echec d'enregistrement garde le dossier`() {
        // Close button of the window: an unchanged dossier closes at once.
        val demande = mutableIntStateOf(0)
        var fermetures = 0
        val vm = DossierViewModel(DemoDossierRepository(), 1594)
        ecran(vm, fermer = { fermetures++ }, demande = { demande.intValue }) {
            // Raising the request counter recomposes the screen. With nothing modified, it calls
            // fermer without asking.
            demande.intValue++
            attendre { fermetures == 1 }
        }
        // A save that fails keeps the dossier open, with its error.
        var envois = 0
        // Every call is delegated to a demo repository except enregistrerDemandeInfos, which
        // counts the call and then throws.
        val horsLigne = object : DossierRepository by DemoDossierRepository() {
            override suspend fun enregistrerDemandeInfos(id: Long, di: DemandeInfos) { envois++; error("serveur injoignable") }
        }
        val vm2 = DossierViewModel(horsLigne, 1594)
        var fermetures2 = 0
        ecran(vm2, fermer = { fermetures2++ }) {
            vm2.modifierDemandeInfos { it.copy(observations = "x") }
            clic("Quitter")
            clic("Enregistrer et quitter")
            // The thrown message is shown on screen, and the dossier stays open.
            attendreTexte("serveur injoignable")
            assertEquals(0, fermetures2)
            // Quitting without saving closes the dossier and sends nothing more.
            clic("Quitter")
            clic("Ne pas enregistrer")
            attendre { fermetures2 == 1 }
            // Ne pas enregistrer closes the dossier without a second save attempt.
            assertEquals(1, envois)
        }
    }
}
