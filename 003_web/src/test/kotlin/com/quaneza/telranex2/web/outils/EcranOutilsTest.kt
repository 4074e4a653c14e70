/*
 * UI test of `EcranOutils` against the stub ThOR server, plus a plain test of the local search in
 * `OutilsState`. Session storage is simulated by the `gardee` lambdas given to `OutilsViewModel`.
 * Logging in stores the session there, a new view-model reads it back and skips the login form,
 * and logging out clears it. The `UriHandler` is replaced so that opened links are recorded
 * instead of launched.
 */
package com.quaneza.telranex2.web.outils

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runSkikoComposeUiTest
import com.quaneza.telranex2.data.api.OutilThor
import com.quaneza.telranex2.data.api.SessionThor
import com.quaneza.telranex2.data.api.ThorApi
import com.quaneza.telranex2.presentation.OutilsState
import com.quaneza.telranex2.presentation.OutilsViewModel
import com.quaneza.telranex2.stubs.Serveurs
import com.quaneza.telranex2.web.theme.TelranexTheme
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** L'écran outillage sur le serveur ThOR de remplacement (six outils, dont deux actifs). */
@OptIn(ExperimentalTestApi::class)
class EcranOutilsTest {
    private val thor = Serveurs.thor()

    @AfterTest
    fun fin() = thor.arreter()

    private fun SkikoComposeUiTest.nombre(t: String) = onAllNodesWithText(t, substring = true).fetchSemanticsNodes().size
    private fun SkikoComposeUiTest.attendre(t: String) = waitUntil(timeoutMillis = 15_000) { nombre(t) > 0 }

    @Test
    fun `connexion, statuts, recherche, fiche et fichier, deconnexion puis relance`() = runSkikoComposeUiTest(Size(1800f, 1000f)) {
        var gardee: SessionThor? = null
        val liens = mutableListOf<String>()
        // Held in Compose state, so assigning a new view-model recomposes `EcranOutils` with it.
        var vm by mutableStateOf(OutilsViewModel(ThorApi(thor.url), { gardee }, { gardee = it }))
        // Records each link instead of opening it.
        val uri = object : UriHandler { override fun openUri(uri: String) { liens += uri } }
        setContent { CompositionLocalProvider(LocalUriHandler provides uri) { TelranexTheme { EcranOutils(vm) } } }
        // Before login, field 0 is the identifier and field 1 the password.
        val champs = onAllNodes(hasSetTextAction())
        champs[0].performTextInput("jmartin")
        champs[1].performTextInput("mauvais")
        onNodeWithText("Se connecter").performClick()
        // The wrong password shows an error.
        attendre("Identifiant ou mot de passe incorrect")
        champs[1].performTextReplacement("outils2024")
        onNodeWithText("Se connecter").performClick()
        attendre("Actifs (2)")
        // Each status filter shows its count exactly once.
        listOf("Tous (6)", "FNC (1)", "Rebut (1)", "Interdits (1)", "Hors service (1)").forEach { assertEquals(1, nombre(it)) }
        // "FLEX-09" is only waited for after switching to "Tous (6)".
        attendre("CLE-DYN-07")
        onNodeWithText("Tous (6)").performClick()
        attendre("FLEX-09")
        // `onNode` requires exactly one editable field, which holds once the login form is gone.
        onNode(hasSetTextAction()).performTextInput("pompe hydrau")
        // The search must both drop POMPE-INJ-02 and keep POMPE-INJ-01.
        waitUntil(timeoutMillis = 15_000) { nombre("POMPE-INJ-02") == 0 && nombre("POMPE-INJ-01") == 1 }
        onNodeWithText("POMPE-INJ-01").performClick()
        attendre("Contrôle du 28/09/2025")
        attendre("Karim Benali")
        onNodeWithContentDescription("Ouvrir dans ThOR").performClick()
        // Exactly one link was opened: the tool's record page for id 101.
        assertEquals(listOf(ThorApi.lienFiche(101)), liens)
        attendre("PV-etalonnage-2025.pdf")
        onNodeWithText("PV-etalonnage-2025.pdf").performClick()
        // The file name showing more than once, along with a single "Imprimer", is the sign that
        // the file viewer is open.
        waitUntil(timeoutMillis = 15_000) { nombre("PV-etalonnage-2025.pdf") > 1 && nombre("Imprimer") == 1 }
        onNodeWithContentDescription("Fermer").performClick()
        // Relance du programme : la session gardée suffit.
        vm = OutilsViewModel(ThorApi(thor.url), { gardee }, { gardee = it })
        attendre("Julien Martin")
        onNodeWithContentDescription("Se déconnecter").performClick()
        attendre("Connexion à ThOR")
        // Logging out cleared the stored session.
        assertNull(gardee)
    }

    @Test
    fun `la recherche locale demande chaque mot dans l'un des champs`() {
        val outils = listOf(OutilThor(1, "POMPE-01", nom = "Pompe", localisation = "Lyon"), OutilThor(2, "CLE-02", nom = "Clé", detenteur = "Pompe Nord"))
        // Words are split on spaces and extra spaces are ignored. "lyon" matches tool 1's location
        // and "pom" its name; tool 2 has "Pompe" as holder but no "lyon" anywhere.
        assertEquals(listOf(1L), OutilsState(outils = outils, recherche = " lyon  pom ").visibles.map { it.id })
        // Case is ignored: "POMPE" matches tool 1's name and tool 2's holder.
        assertEquals(listOf(1L, 2L), OutilsState(outils = outils, recherche = "POMPE").visibles.map { it.id })
        // A blank search returns the full list unchanged.
        assertEquals(outils, OutilsState(outils = outils, recherche = "  ").visibles)
    }
}
