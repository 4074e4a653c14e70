package com.quaneza.telranex2.presentation

import com.quaneza.telranex2.data.api.SessionThor
import com.quaneza.telranex2.data.api.ThorApi
import com.quaneza.telranex2.stubs.Serveurs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** L'écran outillage contre le serveur Thor de remplacement (vrais appels HTTP locaux). */
@OptIn(ExperimentalCoroutinesApi::class)
class OutilsViewModelTest {

    private val thor = Serveurs.thor()
    private var sessionGardee: SessionThor? = null
    private fun vm(session: SessionThor? = null) =
        OutilsViewModel(ThorApi(thor.url), { session }, { sessionGardee = it })

    @BeforeEach fun avant() = Dispatchers.setMain(UnconfinedTestDispatcher())
    @AfterEach fun apres() { Dispatchers.resetMain(); thor.arreter() }

    private fun <T> attendre(vm: OutilsViewModel, condition: (OutilsState) -> T?): T = runBlocking {
        withTimeout(10_000) { condition(vm.state.first { condition(it) != null })!! }
    }

    @Test fun `connexion, liste triee avec compteurs puis fiche d'un outil`() {
        val vm = vm()
        vm.connecter("jmartin", "outils2024")
        val outils = attendre(vm) { s -> s.outils.takeIf { s.compteurs != null && it.isNotEmpty() } }
        assertEquals(outils.sortedBy { it.identification.lowercase() }, outils)
        vm.ouvrir(outils.first { it.identification == "POMPE-INJ-01" })
        val fiche = attendre(vm) { s -> s.ouvert?.takeIf { !it.chargement } }
        assertEquals("POMPE-INJ-01", fiche.fiche?.identification)
        assertEquals(listOf(5001L, 5002L), fiche.controles.map { it.id })
    }

    @Test fun `une session expiree ramene a la connexion et oublie la session`() {
        sessionGardee = SessionThor("perime", "X")
        val vm = vm(sessionGardee)
        attendre(vm) { it.erreurConnexion }
        assertNull(vm.state.value.session)
        assertNull(sessionGardee)
    }
}
