/*
 * Runs the planning screen against the local backend and services servers, in Compose UI tests
 * that click through it and wait for texts to appear. Each test builds its own servers and
 * repository from the fields. After each test, fin stops both servers and clears the services URL
 * property. Most tests first call allerAu, which moves from the current week back to the week of
 * 11–15 May 2026 and then opens one day. The other tests render VueCarte, CarteCreneau or
 * FichePlanningDialog on their own, with hand-made slots or a fixed fiche id.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.quaneza.telranex2.data.api.TelranexApi
import com.quaneza.telranex2.data.repository.MypressoDossierRepository
import com.quaneza.telranex2.model.CreneauPlanning
import com.quaneza.telranex2.stubs.Serveurs
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

/** Le planning sur le serveur de remplacement : ses fiches tombent les 12-13 et le 20 mai 2026. */
@OptIn(ExperimentalTestApi::class)
class EcranPlanningTest {
    private val backend = Serveurs.backend()
    /**
     * The services server URL is published as the telranex.services.url system property as soon as
     * the server exists, and fin clears it.
     */
    private val services = Serveurs.services().also { System.setProperty("telranex.services.url", it.url) }
    private val repo = MypressoDossierRepository(TelranexApi(backend.url))

    /**
     * Runs after every test, including failed ones, so no server is left listening between tests.
     */
    @AfterTest
    fun fin() { backend.arreter(); services.arreter(); System.clearProperty("telranex.services.url") }

    /**
     * Polls for up to 10 s until a node's text contains texte, or equals it when substring is
     * false, and throws ComposeTimeoutException otherwise.
     */
    private fun ComposeUiTest.attendre(texte: String, substring: Boolean = true) =
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(texte, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Semaine par semaine jusqu'à celle du 13 mai 2026, puis le clic sur l'en-tête du jour. */
    private fun ComposeUiTest.allerAu(jour: String) {
        // Gives the Monday of the date's week: dayOfWeek.value is 1 for Monday and 7 for Sunday,
        // so Wednesday 13 May 2026 (3) minus 2 days gives Monday 11 May.
        val lundi = { d: LocalDate -> d.minusDays(d.dayOfWeek.value - 1L) }
        // Both dates are Mondays, so their epoch-day gap divides by 7 exactly. For example, from
        // Tuesday 26 May 2026, Monday 25 May minus 11 May is 14 days, which gives 2 clicks back.
        val semaines = (lundi(LocalDate.now()).toEpochDay() - lundi(LocalDate.of(2026, 5, 13)).toEpochDay()) / 7
        onNodeWithText("Semaine").performClick()
        repeat(semaines.toInt()) { onNodeWithContentDescription("Semaine précédente").performClick() }
        // The week header and its slot count must both be shown before the day header is clicked,
        // so the click lands on loaded data.
        attendre("Semaine du 11 mai 2026 au 15 mai 2026")
        attendre("2 créneaux")
        // jour is the dd/MM label of a day column header, such as "12/05".
        onNodeWithText(jour).performClick()
    }

    @Test
    fun `charger un jour, avancer par jour et choisir au calendrier`() = runComposeUiTest {
        setContent { EcranPlanning(repo) }
        allerAu("12/05")
        attendre("1 créneau · 2 techniciens · 0 prise de cote")
        // Moving on one day from 12 May must load Wednesday 13 May with its own summary.
        onNodeWithContentDescription("Jour suivant").performClick()
        attendre("Mercredi 13 mai 2026")
        attendre("2 créneaux · 3 techniciens · 0 prise de cote")
        onNodeWithContentDescription("Choisir une date").performClick()
        // The picker opens on May 2026, so "20" is 20 May, the third day that has fiches.
        onNodeWithText("20").performClick()
        attendre("1 créneau · 1 technicien · 1 prise de cote")
    }

    @Test
    fun `chercher par mot`() = runComposeUiTest {
        setContent { EcranPlanning(repo) }
        allerAu("13/05")
        attendre("Raffinerie du Rhône")
        // The search box is the only node that accepts text input on this screen.
        onNode(hasSetTextAction()).performTextInput("donges p-4410")
        attendre("Aucun créneau pour cette recherche")
        // No node may still show the Rhône refinery, and single() throws unless exactly one node
        // shows the Estuaire refinery.
        assertEquals(0, onAllNodesWithText("Raffinerie du Rhône", substring = true).fetchSemanticsNodes().size)
        onAllNodesWithText("Raffinerie de l'Estuaire", substring = true).fetchSemanticsNodes().single()
    }

    @Test
    fun `les six vues`() = runComposeUiTest {
        setContent { EcranPlanning(repo) }
        allerAu("13/05")
        attendre("2 créneaux · 3 techniciens")
        onNodeWithText("Chronologie").performClick()
        attendre("libre")
        onNodeWithText("Techniciens").performClick()
        attendre("techniciens sur le terrain")
        attendre("Karim Benali", substring = false)
        onNodeWithText("Liste").performClick()
        attendre("Karim Benali, Paul Girard")
        // Columns Dossier and Client, from the slot title « Dossier <n°> / <client> ».
        attendre("C26-0412", substring = false)
        attendre("Raffinerie du Rhône", substring = false)
        onNodeWithText("Carte").performClick()
        // Map place labels are the place name followed by " (", so a prefix match is used.
        attendre("Feyzin (")
        attendre("Donges (")
        onNodeWithText("Semaine").performClick()
        attendre("13/05")
        onNodeWithText("Secteurs").performClick()
        attendre("Aucune intervention")
    }

    @Test
    fun `carte - un lieu inconnu est non situe`() = runComposeUiTest {
        // Builds a minimal slot for a given id and place. "Atlantide" is a place that
        // repo::localiserSite cannot situate.
        val c = { id: Long, lieu: String -> CreneauPlanning(id, "Client $id", "", 0, 1, "08:00", "12:00", lieu, "Ouest", emptyList(), false, false) }
        setContent { VueCarte(listOf(c(1, "Donges"), c(2, "Atlantide")), listOf("ouest" to "Ouest"), repo::localiserSite) {} }
        attendre("Donges (")
        // Only the slot at "Atlantide" is counted among the places not situated.
        attendre("Non situés sur la carte (1)")
    }

    @Test
    fun `carte d'un creneau - les pastilles passees a la ligne restent affichees`() = runComposeUiTest {
        val c = CreneauPlanning(1, "Client", "", 0, 1, "08:00", "17:00", "Feyzin", "Ouest", listOf("Karim Benali", "Paul Girard"), false, false)
        // The 180 dp box is narrow enough to make the technician chips wrap onto a second line.
        setContent { Box(Modifier.width(180.dp)) { CarteCreneau(c) {} } }
        // The unmerged tree is searched so the second chip is found as its own node, not inside
        // the card's merged text.
        onNodeWithText("Paul Girard", useUnmergedTree = true).assertIsDisplayed()
    }

    @Test
    fun `modifier une fiche, enregistrer, la rouvrir`() = runComposeUiTest {
        // Matches only nodes inside the dialog, so list items behind it with the same text are
        // never clicked.
        val fiche = { t: String -> onNode(hasText(t) and hasAnyAncestor(isDialog())) }
        setContent { EcranPlanning(repo) }
        allerAu("13/05")
        onNodeWithText("Liste").performClick()
        onNodeWithText("Raffinerie de l'Estuaire", substring = true).performClick()
        attendre("Modifier la fiche")
        // Le formulaire défile : chaque case est amenée à l'écran avant le clic.
        listOf("Urgent", "2 jours", "Après-midi", "Rhône-alpes", "Obturation").forEach { fiche(it).performScrollTo().performClick() }
        // Index 1 is the second node inside the dialog with the text "Obturation", apart from the
        // one clicked in the loop above.
        onAllNodes(hasText("Obturation") and hasAnyAncestor(isDialog()))[1].performScrollTo().performClick()
        onNodeWithContentDescription("Retirer Nadia Roux").performClick()
        fiche("Karim Benali").performClick()
        fiche("Enregistrer").performClick()
        // Le jour se recharge : Karim Benali est maintenant sur deux créneaux qui se chevauchent.
        attendre("2 créneaux · 2 techniciens · 0 prise de cote")
        // « Urgent » : la légende et les deux créneaux de la liste.
        assertEquals(3, onAllNodesWithText("Urgent").fetchSemanticsNodes().size)
        // Opens the second slot, the afternoon one created by the "Après-midi" choice.
        onNodeWithText("13:30–17:00").performClick()
        attendre("Modifier la fiche")
        // With "2 jours" from 13/05, the end date is 14/05/2026, because the start counts as the
        // first day.
        attendre("14/05/2026")
        onNodeWithContentDescription("Retirer Karim Benali").assertExists()
        onNodeWithContentDescription("Fermer").performClick()
        // "Techniciens" also appears elsewhere on screen, so the first match, the view tab, is
        // taken.
        onAllNodesWithText("Techniciens").onFirst().performClick()
        attendre("en double affectation")
        // Exactly one node marked "Double affectation" is expected for Karim Benali's overlapping
        // slots.
        assertEquals(1, onAllNodesWithContentDescription("Double affectation").fetchSemanticsNodes().size)
    }

    @Test
    fun `une prise de cote (importance 4) est enregistree telle quelle`() = runComposeUiTest {
        var enregistre = false
        // The callback that sets enregistre is the signal that saving has finished.
        setContent { FichePlanningDialog(5103L, repo::fichePlanning, null, { repo.enregistrerFichePlanning(it, "") }, { enregistre = true }, {}) }
        attendre("Modifier la fiche")
        onNodeWithText("Enregistrer").performClick()
        waitUntil(timeoutMillis = 10_000) { enregistre }
        // The fiche is read back from the server, which shows that an unchanged save keeps
        // importance 4.
        assertEquals(4, runBlocking { repo.fichePlanning(5103L) }.intervention.importance)
    }

    @Test
    fun `ouvrir le dossier depuis la fiche`() = runComposeUiTest {
        var ouvert: Long? = null
        setContent { EcranPlanning(repo) { ouvert = it } }
        allerAu("13/05")
        onNodeWithText("Liste").performClick()
        onNodeWithText("Raffinerie de l'Estuaire", substring = true).performClick()
        attendre("Modifier la fiche")
        onNodeWithContentDescription("Ouvrir le dossier").performClick()
        // Lets the click's effects settle before ouvert is read.
        waitForIdle()
        assertEquals(24105L, ouvert)
    }
}
