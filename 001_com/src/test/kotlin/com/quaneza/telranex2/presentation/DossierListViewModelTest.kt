/*
 * Tests DossierListViewModel on a repository that delegates to DemoDossierRepository but can be
 * made to fail, with Main set to a StandardTestDispatcher. Because of that dispatcher, runTest and
 * advanceTimeBy drive the view model's coroutines. The test covers the first load, a search
 * criterion, and how a silent refresh differs from a requested one when the server fails.
 */
package com.quaneza.telranex2.presentation

import androidx.lifecycle.viewModelScope
import com.quaneza.telranex2.data.repository.DemoDossierRepository
import com.quaneza.telranex2.data.repository.DossierRepository
import com.quaneza.telranex2.model.CriteresDossiers
import com.quaneza.telranex2.model.EtatDossier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

@OptIn(ExperimentalCoroutinesApi::class)
class DossierListViewModelTest {

    private val demo = DemoDossierRepository()
    /**
     * Read on every dossiers call, so setting it mid-test makes the next load fail with "Serveur
     * injoignable".
     */
    private var panne = false
    private val repo = object : DossierRepository by demo {
        override suspend fun dossiers(criteres: CriteresDossiers) =
            if (panne) error("Serveur injoignable") else demo.dossiers(criteres)
        // Fixed counters, so the assertion below does not depend on the demo data.
        override suspend fun compteursEtats() = mapOf(EtatDossier.EN_COURS to 2)
    }

    @BeforeEach fun avant() = Dispatchers.setMain(StandardTestDispatcher())
    @AfterEach fun apres() = Dispatchers.resetMain()

    @Test fun `recherche par critere, compteurs et actualisation silencieuse`() = runTest {
        val vm = DossierListViewModel(repo)
        // Runs pending work up to 1 s of virtual time, which is enough for the first load to
        // complete.
        advanceTimeBy(1_000)
        assertEquals(3, vm.state.value.dossiers.size)
        assertEquals(mapOf(EtatDossier.EN_COURS to 2), vm.state.value.compteursEtats)

        vm.modifierCriteres { it.copy(societe = "chimie") }
        advanceTimeBy(1_000)
        assertEquals(listOf("1593"), vm.state.value.dossiers.map { it.numeroDossier })

        // Une actualisation silencieuse en échec garde la liste et ne signale que l'échec.
        panne = true
        vm.chargerMaintenant(silencieux = true)
        // After the failure the list from the last success stays in place, and erreur stays empty.
        assertEquals(1, vm.state.value.dossiers.size)
        assertNull(vm.state.value.erreur)
        assertEquals("Serveur injoignable", vm.state.value.echecActualisationAuto)
        // Un chargement demandé, lui, affiche l'erreur.
        vm.chargerMaintenant()
        assertEquals("Serveur injoignable", vm.state.value.erreur)
        // Le succès suivant efface l'échec silencieux.
        panne = false
        vm.chargerMaintenant(silencieux = true)
        assertNull(vm.state.value.echecActualisationAuto)
        // Cancels the view model's scope so none of its coroutines are still running when runTest
        // ends.
        vm.viewModelScope.cancel()
    }
}
