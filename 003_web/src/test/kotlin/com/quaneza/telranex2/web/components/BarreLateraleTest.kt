/*
 * Drives the real sidebar and avatar menu composables through the Compose UI test API, then checks
 * the callbacks they fire and the shared state they change. The companion swaps the user.home
 * system property for a temporary directory before any test and puts the saved value back after
 * all of them, because the theme test writes a setting and reads it back through loadSetting.
 * MajFactice implements MisesAJour by counting calls to installer and verifier and by holding etat
 * in Compose state. A test can then change etat from outside and watch the menu recompose. Every
 * menu test clicks the avatar first, so the menu sections exist before they are queried.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import com.quaneza.atelierpresto.EtatMiseAJour
import com.quaneza.atelierpresto.MisesAJour
import com.quaneza.atelierpresto.loadSetting
import com.quaneza.atelierpresto.ui.ApparenceAtelier
import com.quaneza.expexpress.ui.ApparenceExpExpress
import com.quaneza.telranex2.web.theme.Apparence
import com.quaneza.telranex2.web.theme.ChoixTheme
import com.quaneza.telranex2.web.theme.TelranexTheme
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** La barre latérale et le menu de l'avatar, à travers les vrais composables. */
@OptIn(ExperimentalTestApi::class)
class BarreLateraleTest {

    /**
     * JUnit runs avant once before the first test and apres once after the last. home is read when
     * the class is initialised, before avant replaces the property, so apres restores the earlier
     * value.
     */
    companion object {
        // Les réglages du poste vont dans un dossier temporaire, pas dans le vrai ~/.telranex.
        private val home = System.getProperty("user.home")
        @JvmStatic @BeforeAll fun avant() { System.setProperty("user.home", Files.createTempDirectory("h6-home").toString()) }
        @JvmStatic @AfterAll fun apres() { System.setProperty("user.home", home) }
    }

    /**
     * Has a fixed version and actives set to true. Its two actions only bump counters, so a test
     * can assert how many times the menu called each one.
     */
    private class MajFactice(etat: EtatMiseAJour) : MisesAJour {
        override val version = "2.0.0"
        override val actives = true
        /**
         * Backed by mutableStateOf, so assigning etat in a test body, as the update test does,
         * recomposes whatever reads it.
         */
        override var etat: EtatMiseAJour by mutableStateOf(etat)
        var installations = 0
        var verifications = 0
        override fun installer() { installations++ }
        override fun verifier() { verifications++ }
    }

    /**
     * The callback receives the module of the tile that was clicked. The Accueil tile exists only
     * while the fourth argument is true, and it appears when that state flips, without a second
     * setContent.
     */
    @Test fun `un clic de tuile donne son module, la tuile Accueil suit boutonAccueil`() = runComposeUiTest {
        var choisi: Module? = null
        // This is Compose state rather than a plain var, so setting it to true at the later step
        // recomposes BarreLaterale with the Accueil tile.
        var accueil by mutableStateOf(false)
        setContent { BarreLaterale("Ana Martin", Module.DEVIS, null, accueil) { choisi = it } }
        // performScrollTo brings the tile into the visible part of the bar before it is clicked.
        onNodeWithContentDescription("Planning").performScrollTo().performClick()
        assertEquals(Module.PLANNING, choisi)
        onNodeWithContentDescription("Accueil").assertDoesNotExist()
        accueil = true
        onNodeWithContentDescription("Accueil").performClick()
        assertEquals(Module.ACCUEIL, choisi)
    }

    /**
     * One menu click has to reach four places: the background colour of the MaterialTheme inside
     * TelranexTheme, the telranex.theme setting, the sombre flags of the two other modules'
     * appearance objects, and Apparence.choix.
     */
    @Test fun `le theme choisi repeint l'ecran, est memorise et suivi par les deux autres modules`() = runComposeUiTest {
        var fond = Color.Unspecified
        // fond is reassigned on every composition, so after a theme change it holds the colour
        // scheme that is currently in effect.
        setContent { TelranexTheme { fond = MaterialTheme.colorScheme.background; BarreLaterale("Ana Martin", null) {} } }
        onNodeWithText("AM").performClick()
        onNodeWithText("Sombre").performClick()
        // waitForIdle lets the recomposition triggered by the click finish before fond and the
        // other objects are read.
        waitForIdle()
        assertEquals(Color(0xFF0F1117), fond)
        assertEquals("SOMBRE", loadSetting("telranex.theme"))
        assertTrue(ApparenceAtelier.sombre && ApparenceExpExpress.sombre)
        onNodeWithText("Clair").performClick()
        waitForIdle()
        assertEquals(ChoixTheme.CLAIR, Apparence.choix)
        assertEquals(Color(0xFFF4F5F7), fond)
        assertFalse(ApparenceAtelier.sombre || ApparenceExpExpress.sombre)
    }

    /**
     * The version section calls verifier when asked to search. It shows the version carried by
     * EtatMiseAJour.Disponible and calls installer from its button.
     */
    @Test fun `la section version recherche, puis installe une version disponible`() = runComposeUiTest {
        val maj = MajFactice(EtatMiseAJour.AJour)
        setContent { BarreLaterale("Ana Martin", null, maj) {} }
        onNodeWithText("AM").performClick()
        onNodeWithText("Rechercher une mise à jour").performClick()
        assertEquals(1, maj.verifications)
        // The state is changed directly rather than through verifier, which only counts calls. The
        // label must come from the Disponible payload, 2.1.0 here.
        maj.etat = EtatMiseAJour.Disponible("2.1.0")
        onNodeWithText("Version 2.1.0 prête à installer").assertExists()
        onNodeWithText("Installer et redémarrer").performClick()
        assertEquals(1, maj.installations)
        // MajFactice.installer leaves etat as Disponible, so the button disappearing comes from
        // the menu itself.
        onNodeWithText("Installer et redémarrer").assertDoesNotExist()
    }

    /**
     * Each waitUntil polls the semantics tree for up to 5 s: first until Connecté appears, then
     * until the Connecter Gmail button comes back after disconnecting.
     */
    @Test fun `la section Gmail connecte puis oublie le compte`() = runComposeUiTest {
        setContent { BarreLaterale("Ana Martin", null) {} }
        onNodeWithText("AM").performClick()
        onNodeWithText("Connecter Gmail").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Connecté").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Déconnecter Gmail").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Connecter Gmail").fetchSemanticsNodes().isNotEmpty() }
    }
}
