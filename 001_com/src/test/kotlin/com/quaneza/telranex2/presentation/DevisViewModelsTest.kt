/*
 * Drives DevisListViewModel and DossierViewModel through MypressoDossierRepository against the
 * local backend, waiting on their state flows rather than advancing virtual time. Dispatchers.Main
 * is set to a one-thread executor before each test and reset afterwards, then the executor and
 * backend are closed. As a result, work the view models launch on Main runs on a real thread with
 * real delays. Each test calls view-model methods, then blocks until a state meeting a condition
 * appears.
 */
package com.quaneza.telranex2.presentation

import com.quaneza.telranex2.data.api.TelranexApi
import com.quaneza.telranex2.data.repository.MypressoDossierRepository
import com.quaneza.telranex2.stubs.Serveurs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.util.concurrent.Executors
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Devis et débit matière des ViewModels, par le dépôt Mypresso contre le serveur de
 * remplacement. Un seul fil tient lieu de fil d'affichage (vrais délais, vrais appels HTTP locaux).
 */
@OptIn(ExperimentalCoroutinesApi::class)
class DevisViewModelsTest {

    private val backend = Serveurs.backend()
    private val repo = MypressoDossierRepository(TelranexApi(backend.url))
    private val ui = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    @BeforeEach fun avant() = Dispatchers.setMain(ui)
    /**
     * Main is reset before the executor is closed, so nothing is still dispatched to a closed
     * thread.
     */
    @AfterEach fun apres() { Dispatchers.resetMain(); ui.close(); backend.arreter() }

    /**
     * Blocks until the flow holds a value meeting the condition, the current value included, and
     * fails after 10 s instead of hanging.
     */
    private fun <S> StateFlow<S>.attendre(condition: (S) -> Boolean): S =
        runBlocking { withTimeout(10_000) { first(condition) } }

    @Test fun `devis - recherche filtree par mots, ouverture, enregistrement et son message de confirmation`() {
        val vm = DevisListViewModel(repo)
        // The view model loads the recent quotes on its own once it is created.
        vm.state.attendre { it.recents.size == 4 }
        // Avec un numéro, le texte global filtre ici, chaque mot dans l'un des champs.
        vm.modifierCriteres { it.copy(numeroDevis = "7003", global = "étang berre") }
        // Also waiting for !recherche prevents reading the results of a search that is still
        // running.
        vm.state.attendre { !it.recherche && it.resultats.map { d -> d.id } == listOf(7003L) }
        vm.modifierCriteres { it.copy(global = "feyzin") }
        vm.state.attendre { !it.recherche && it.resultats.isEmpty() }

        vm.ouvrirDevis(7004)
        vm.state.attendre { it.chargementDevis == Chargement.Charge }
        vm.modifierDevis { it.copy(remarque = "Accord reçu") }
        vm.enregistrerDevis("Jean Dupont", null, null)
        // A save has finished only when the saved quote is set and the saving flag has cleared.
        val enregistre = vm.state.attendre { it.devisEnregistre != null && !it.enregistrementDevis }
        assertEquals("Devis n° 7004 enregistré.", enregistre.message)
        assertEquals("Accord reçu", enregistre.devisEnregistre?.remarque)
    }

    @Test fun `debit matiere du DI du devis, modifie puis enregistre automatiquement a la fermeture`() {
        val vm = DevisListViewModel(repo)
        vm.ouvrirDevis(7001)
        vm.state.attendre { it.chargementDevis == Chargement.Charge }
        vm.ouvrirDebitMatiere()
        vm.state.attendre { it.debitMatiere?.chargementDetails == Chargement.Charge && it.enteteDossier != null }
        vm.modifierDetailsDebitMatiere { it.copy(observations = "Soudure TIG") }
        // The edit sets modifie at once, so it is read without waiting.
        assertTrue(vm.state.value.debitMatiere!!.modifie)
        vm.fermerDebitMatiere()
        val ferme = vm.state.attendre { it.debitMatiere == null }
        assertTrue(ferme.message!!.startsWith("Débit matière enregistré"))
        // Closing the debit saves it, and the repository is read directly to confirm the
        // observations on DI 24101.
        assertEquals("Soudure TIG", runBlocking { repo.detailsDebitMatiere(24101).observations })
    }

    @Test fun `dossier - le devis ouvert depuis un dossier est celui du plus petit numero de reinjection`() {
        val vm = DossierViewModel(repo, 24102)
        // The dossier is loaded by the view model on its own, and the quote is opened only after
        // that load ends.
        vm.state.attendre { !it.chargement }
        vm.ouvrirDevis("20260513")
        val s = vm.state.attendre { it.chargementDevis == Chargement.Charge }
        assertEquals("7002", s.devis?.numero)
    }
}
