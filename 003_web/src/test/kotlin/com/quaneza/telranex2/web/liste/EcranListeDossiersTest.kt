/*
 * UI test of `EcranListeDossiers` against the stub backend's five dossiers: searching, filtering
 * by state with the server's counts, selecting, and opening by double-click or right-click menu.
 * `MemoListe` is created outside the composition, so when `affichee` removes the screen and shows
 * it again, the search criteria and the selection come back from it. Opened dossier ids are
 * collected in `ouverts`.
 */
package com.quaneza.telranex2.web.liste

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runSkikoComposeUiTest
import com.quaneza.telranex2.data.api.TelranexApi
import com.quaneza.telranex2.data.repository.MypressoDossierRepository
import com.quaneza.telranex2.presentation.DossierListViewModel
import com.quaneza.telranex2.stubs.Serveurs
import com.quaneza.telranex2.web.theme.TelranexTheme
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

/** La liste des dossiers sur le serveur de remplacement (cinq dossiers, DI 24101 à 24105). */
@OptIn(ExperimentalTestApi::class)
class EcranListeDossiersTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own backend, stopped in
     * `fin`.
     */
    private val backend = Serveurs.backend()

    @AfterTest
    fun fin() = backend.arreter()

    /**
     * Counts the nodes whose text contains `t`.
     */
    private fun SkikoComposeUiTest.nombre(t: String) = onAllNodesWithText(t, substring = true).fetchSemanticsNodes().size
    private fun SkikoComposeUiTest.attendre(condition: () -> Boolean) = waitUntil(timeoutMillis = 15_000, condition = condition)

    @Test
    fun `chercher, filtrer par etat, ouvrir puis revenir`() = runSkikoComposeUiTest(Size(1800f, 1000f)) {
        val vm = DossierListViewModel(MypressoDossierRepository(TelranexApi(backend.url)))
        val memo = MemoListe()
        val ouverts = mutableListOf<Long>()
        var affichee by mutableStateOf(true)
        // The open callback appends each opened dossier id to `ouverts`.
        setContent { TelranexTheme { if (affichee) EcranListeDossiers(vm, "Ana Test", memo) { ouverts += it } } }
        attendre { nombre("5 dossiers") == 1 && nombre("Tous (5)") == 1 }
        onNodeWithText("Bonjour Ana Test").assertExists()
        // Filtre par état, avec les compteurs du serveur.
        onNodeWithText("Terminé (1)").performClick()
        attendre { nombre("1 dossier") == 1 }
        assertEquals(1, nombre("Pétrochimie de Berre"))
        onNodeWithText("Tous (5)").performClick()
        // Par DI, puis par client.
        val champs = onAllNodes(hasSetTextAction())
        champs[0].performTextInput("24103")
        attendre { nombre("1 dossier") == 1 && nombre("Chimie du Pont-de-Claix") == 1 }
        // The DI field is cleared first, so the DI and client filters do not combine.
        champs[0].performTextReplacement("")
        champs[2].performTextInput("raffinerie")
        // The lowercase "raffinerie" matches two clients.
        attendre { nombre("2 dossiers") == 1 }
        // Un clic sélectionne, un double-clic ou le menu du clic droit ouvre.
        onNodeWithText("Raffinerie de l'Estuaire").performClick()
        // A single click only selects, and the selection is stored in the memo.
        attendre { memo.selection == 24105L }
        onNodeWithText("Raffinerie du Rhône").performMouseInput { doubleClick() }
        onNodeWithText("Raffinerie de l'Estuaire").performMouseInput { rightClick() }
        onNodeWithText("Ouvrir dans une nouvelle fenêtre").performClick()
        // The double-click opened 24101, then the menu opened 24105, in that order.
        assertEquals(listOf(24101L, 24105L), ouverts)
        // Retour à la liste : mêmes critères, même sélection.
        affichee = false
        waitForIdle()
        affichee = true
        attendre { nombre("2 dossiers") == 1 }
        assertEquals(24105L, memo.selection)
    }
}
