package com.quaneza.telranex2.presentation

import com.quaneza.telranex2.data.repository.DemoDossierRepository
import com.quaneza.telranex2.data.repository.DossierRepository
import com.quaneza.telranex2.model.BilanIntervention
import com.quaneza.telranex2.model.DetailEvenement
import com.quaneza.telranex2.model.EvenementJournal
import com.quaneza.telranex2.model.TypeDocumentBE
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs

/** Les tâches du ViewModel d'un dossier, sur le dépôt de démo. */
@OptIn(ExperimentalCoroutinesApi::class)
class DossierViewModelTest {

    private val demo = DemoDossierRepository()
    private val appels = mutableMapOf<String, Int>()
    private fun compter(nom: String) { appels[nom] = (appels[nom] ?: 0) + 1 }

    /** Le dépôt de démo, plus un journal et des photos HD (qu'il ne sert pas), en comptant les appels. */
    private val repo = object : DossierRepository by demo {
        override suspend fun ccpu(id: Long) = demo.ccpu(id).also { compter("ccpu") }
        override suspend fun journal(id: Long) = listOf(
            EvenementJournal(7, "2026-11-12", motif = "Fuite", enregistrePar = "DURAND", niveau = 2),
            EvenementJournal(8, "2026-11-13", motif = "Relance", enregistrePar = "DURAND", niveau = 3),
        )
        override suspend fun detailEvenement(idEvenement: Long) =
            DetailEvenement(id = idEvenement, motif = "motif $idEvenement").also { compter("detail") }
        override suspend fun photoHd(id: Long, idPhoto: Long) =
            byteArrayOf(idPhoto.toByte()).also { compter("photo") }
        override suspend fun pdfDocumentBE(id: Long, type: TypeDocumentBE) =
            demo.bureauEtudes(id).documents.single { it.type == type }.fichier?.let { byteArrayOf(1) }
    }

    @BeforeEach fun avant() = Dispatchers.setMain(StandardTestDispatcher())
    @AfterEach fun apres() = Dispatchers.resetMain()

    private fun TestScope.ouvrir() = DossierViewModel(repo, 1594).also { advanceUntilIdle() }

    @Test fun `un dossier introuvable affiche l'erreur sans faire echouer le ViewModel`() = runTest {
        val s = DossierViewModel(repo, 9).also { advanceUntilIdle() }.state.value
        assertFalse(s.chargement)
        assertEquals("Dossier 9 introuvable", s.erreur)
    }

    @Test fun `changer d'onglet charge cet onglet une seule fois`() = runTest {
        val vm = ouvrir()
        vm.ouvrirOnglet(OngletDossier.CCPU); advanceUntilIdle()
        vm.ouvrirOnglet(OngletDossier.DEMANDE_INFOS)
        vm.ouvrirOnglet(OngletDossier.CCPU); advanceUntilIdle()
        assertEquals(OngletDossier.CCPU, vm.state.value.onglet)
        assertEquals(Chargement.Charge, vm.state.value.chargementCcpu)
        assertEquals(1, appels["ccpu"])
    }

    @Test fun `journal, detail d'un evenement puis detail en cache`() = runTest {
        val vm = ouvrir()
        vm.ouvrirOnglet(OngletDossier.JOURNAL); advanceUntilIdle()
        // Le premier événement s'ouvre seul.
        assertEquals(7, (vm.state.value.detailJournal as DetailJournal.Disponible).detail.id)
        vm.afficherEvenement(8); advanceUntilIdle()
        assertEquals("motif 8", (vm.state.value.detailJournal as DetailJournal.Disponible).detail.motif)
        vm.afficherEvenement(7)
        assertEquals(7, (vm.state.value.detailJournal as DetailJournal.Disponible).idEvenement)
        assertEquals(2, appels["detail"])
    }

    @Test fun `bilans - le premier selectionne a l'ouverture, selection d'un autre puis modification`() = runTest {
        demo.bilans(1594)
        demo.enregistrerBilan(1594, BilanIntervention(numeroReinjection = 1))
        val vm = ouvrir()
        vm.ouvrirOnglet(OngletDossier.BILAN); advanceUntilIdle()
        assertEquals(0, vm.state.value.bilanSelectionne)
        vm.selectionnerBilan(1)
        vm.modifierBilan { it.copy(observations = "RAS") }
        assertEquals("RAS", vm.state.value.bilanCourant?.observations)
    }

    @Test fun `prises de cotes puis photo HD, la seconde fois depuis le cache`() = runTest {
        val vm = ouvrir()
        vm.ouvrirOnglet(OngletDossier.PRISES_COTES); advanceUntilIdle()
        assertEquals(100L, vm.state.value.prisesDeCotes.croquis.first()?.id)
        vm.afficherPhoto(100); advanceUntilIdle()
        assertEquals(100.toByte(), assertIs<PhotoHd.Disponible>(vm.state.value.photoHd).jpeg.single())
        vm.afficherPhoto(101); advanceUntilIdle()
        vm.afficherPhoto(100)
        assertIs<PhotoHd.Disponible>(vm.state.value.photoHd)
        assertEquals(2, appels["photo"])
    }

    @Test fun `un document BE supprime ne s'ouvre plus depuis le cache`() = runTest {
        val vm = ouvrir()
        val ouverts = mutableListOf<ByteArray>()
        vm.ouvrirPdfBE(TypeDocumentBE.PLAN_FAB) { ouverts += it }; advanceUntilIdle()
        vm.supprimerDocumentBE(TypeDocumentBE.PLAN_FAB); advanceUntilIdle()
        vm.ouvrirPdfBE(TypeDocumentBE.PLAN_FAB) { ouverts += it }; advanceUntilIdle()
        assertEquals(1, ouverts.size)
        assertEquals("Pas de PDF « Plan de fab » pour ce dossier sur mypresto.", vm.state.value.message)
    }

    @Test fun `les revisions du controle restent entre 0 et le maximum`() = runTest {
        demo.bilans(1594)
        demo.enregistrerBilan(1594, BilanIntervention(numeroReinjection = 2))
        val vm = ouvrir()
        vm.revisionControle(+5); advanceUntilIdle()
        assertEquals(2, vm.state.value.controle.revision)
        vm.revisionControle(-10); advanceUntilIdle()
        assertEquals(0, vm.state.value.controle.revision)
    }
}
