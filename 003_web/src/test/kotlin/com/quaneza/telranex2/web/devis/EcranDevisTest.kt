/*
 * Runs the real Devis screen against a local test server from Serveurs, using a DevisListViewModel
 * built on the API client and its repository. ecran mounts the screen in an 1800×1000 window and
 * waits until the four quote cards are drawn, then hands the view model to the test body. Checks
 * read the card numbers from the semantics tree in display order, and the view model's state
 * provides the expected sort. Text fields and pills are reached by their index or by their first
 * matching node, because the same labels also appear in the grid.
 */
package com.quaneza.telranex2.web.devis

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runSkikoComposeUiTest
import com.quaneza.telranex2.data.api.TelranexApi
import com.quaneza.telranex2.data.repository.MypressoDossierRepository
import com.quaneza.telranex2.presentation.DevisListViewModel
import com.quaneza.telranex2.stubs.Serveurs
import com.quaneza.telranex2.web.theme.TelranexTheme
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

/** L'écran Devis sur le serveur de remplacement : quatre devis (7001 à 7004) du début 2026. */
@OptIn(ExperimentalTestApi::class)
class EcranDevisTest {
    /**
     * Each test runs on its own instance under JUnit's default lifecycle, so each one gets its own
     * server, which fin stops.
     */
    private val backend = Serveurs.backend()

    @AfterTest
    fun fin() = backend.arreter()

    /**
     * Counts the nodes whose text contains t.
     */
    private fun SkikoComposeUiTest.nombre(t: String) = onAllNodesWithText(t, substring = true).fetchSemanticsNodes().size
    /**
     * Loads from the server are awaited by polling for up to 15 s.
     */
    private fun SkikoComposeUiTest.attendre(condition: () -> Boolean) = waitUntil(timeoutMillis = 15_000, condition = condition)
    /** N° des cartes de la grille, dans leur ordre. */
    private fun SkikoComposeUiTest.cartes() = onAllNodesWithText("Devis N° ", substring = true, useUnmergedTree = true).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].first().text.removePrefix("Devis N° ").toLong() }

    /** Premier nœud du texte : les pilules et le classement précèdent la grille. */
    private fun SkikoComposeUiTest.clic(t: String) = onAllNodesWithText(t).onFirst().performClick()

    /**
     * The grid must show all four cards before test runs, so a test never starts on an empty or
     * half-loaded grid.
     */
    private fun ecran(ouvrirFiche: (Long) -> Unit = {}, test: SkikoComposeUiTest.(DevisListViewModel) -> Unit) =
        runSkikoComposeUiTest(Size(1800f, 1000f)) {
            val vm = DevisListViewModel(MypressoDossierRepository(TelranexApi(backend.url)))
            setContent { TelranexTheme { EcranDevis(vm, ouvrirFiche) } }
            attendre { cartes().size == 4 }
            test(vm)
        }

    @Test
    fun `chercher, changer de vue, trier et filtrer la grille`() = ecran { vm ->
        assertEquals(listOf(7004L, 7001L, 7003L, 7002L), cartes())
        // The expected order after sorting by amount is computed from the view model's own
        // results, sorted by totalHt in descending order.
        onNodeWithText("Montant").performClick()
        assertEquals(vm.state.value.resultats.sortedByDescending { it.totalHt }.map { it.id }, cartes())
        // Turning on the two status pills leaves 7001 to 7003. The second clicks on the same pills
        // turn both filters off again.
        clic("Att. signé")
        clic("Pré-accord")
        assertEquals(setOf(7001L, 7002L, 7003L), cartes().toSet())
        clic("Att. signé")
        clic("Pré-accord")
        // Par numéro, puis par texte.
        val champs = onAllNodes(hasSetTextAction())
        // The first text field searches by number and the third by text. Each is cleared before
        // the next search, and the grid returns to its four cards.
        champs[0].performTextInput("7003")
        attendre { cartes() == listOf(7003L) }
        champs[0].performTextReplacement("")
        champs[2].performTextInput("berre")
        attendre { cartes().toSet() == setOf(7002L, 7003L) }
        champs[2].performTextReplacement("")
        attendre { cartes().size == 4 }
        // Par jour (aucun devis de moins de 15 jours), puis par client : un clic filtre la grille.
        assertEquals(1, nombre("Récents (15 jours ou moins)"))
        // Grouping by client shows a count summary per client. Clicking a client filters the grid
        // to that client's two quotes.
        onNodeWithText("Par client").performClick()
        onNodeWithText("2 devis · 2 signés").assertExists()
        clic("Pétrochimie de Berre")
        assertEquals(setOf(7002L, 7003L), cartes().toSet())
    }

    /**
     * The test records every id that EcranDevis passes to ouvrirFiche. The one relance opens quote
     * 7001, and that quote's dossier button must report dossier 24101.
     */
    @Test
    fun `relances, ouvrir un devis puis son dossier`() {
        val ouverts = mutableListOf<Long>()
        ecran({ ouverts += it }) { vm ->
            onNodeWithText("Relances (1)").performClick()
            onNodeWithText("pré-accord du 02/03/2026").performClick()
            // Waits until the detail of 7001 is loaded and its Ouvrir le dossier button is drawn.
            attendre { vm.state.value.devis?.numero == "7001" && nombre("Ouvrir le dossier") > 0 }
            onNodeWithText("Ouvrir le dossier").performClick()
            assertEquals(listOf(24101L), ouverts)
        }
    }
}
