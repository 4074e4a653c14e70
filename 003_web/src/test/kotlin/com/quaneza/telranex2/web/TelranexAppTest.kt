/*
 * Compose UI tests that start TelranexApp with a default TelranexConfig and check, through the
 * texts on screen, where sidebar entries and menu codes lead. Each test first points user.home at
 * a fresh temporary directory. The first test clicks sidebar entries one after another and checks
 * each screen's text. The second feeds menu codes through a MutableSharedFlow passed as
 * actionsMenu. The onAllText helper returns matching nodes as a list, so waitUntil can poll for
 * text that does not appear at once.
 */
package com.quaneza.telranex2.web

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import com.quaneza.atelierpresto.data.Session
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.jupiter.api.Test
import java.nio.file.Files

/** Le shell en mode démonstration (sans URL de backend) : navigation et messages des menus. */
@OptIn(ExperimentalTestApi::class)
class TelranexAppTest {

    @Test fun `la barre laterale mene a chaque ecran et les modules a venir le disent`() = runComposeUiTest {
        // A new temporary user.home keeps anything the app writes under the home directory out of
        // the real one.
        System.setProperty("user.home", Files.createTempDirectory("shell").toString())
        Session.deconnecter() // sans session, pas de proposition Gmail par-dessus l'écran
        setContent { TelranexApp(TelranexConfig()) }
        // Waiting up to 5 s for "Relances" lets the shell finish its first composition before any
        // click.
        waitUntil(timeoutMillis = 5_000) { onAllText("Relances").isNotEmpty() }
        // performScrollTo brings each sidebar entry into view before the click, because an entry
        // that is off screen cannot be clicked.
        onNodeWithContentDescription("Colmatage").performScrollTo().performClick()
        onNodeWithText("Dossiers de colmatage").assertExists()
        onNodeWithContentDescription("Outils").performScrollTo().performClick()
        onNodeWithText("Connexion à ThOR").assertExists()
        onNodeWithContentDescription("Résine").performScrollTo().performClick()
        waitUntil(timeoutMillis = 5_000) { onAllText("Module « Dossier Résine » : à venir").isNotEmpty() }
        onNodeWithContentDescription("Olympe").performScrollTo().performClick()
        waitUntil(timeoutMillis = 5_000) { onAllText("Olympe s'ouvre depuis l'application Telranex installée sur le poste").isNotEmpty() }
    }

    @Test fun `un code de menu sans traitement annonce son libelle a venir`() = runComposeUiTest {
        System.setProperty("user.home", Files.createTempDirectory("shell").toString())
        // extraBufferCapacity = 8 lets tryEmit succeed even when the collector is not suspended at
        // that moment.
        val menu = MutableSharedFlow<String>(extraBufferCapacity = 8)
        setContent { TelranexApp(TelranexConfig(), actionsMenu = menu) }
        // waitForIdle gives the app time to start collecting. The flow has no replay, so a value
        // emitted before that would be lost.
        waitForIdle()
        // "Rex Fluide" is expected to have no handler, so the app shows "<code> : à venir.". The
        // later "a-propos" code checks that a handled code shows its own text.
        menu.tryEmit("Rex Fluide")
        waitUntil(timeoutMillis = 5_000) { onAllText("Rex Fluide : à venir.").isNotEmpty() }
        menu.tryEmit("a-propos")
        waitUntil(timeoutMillis = 5_000) { onAllText("ERP Telranex 2.").isNotEmpty() }
    }

    /**
     * substring = true matches any node whose text contains t. fetchSemanticsNodes returns a plain
     * list instead of asserting, so an empty result does not throw inside waitUntil.
     */
    private fun androidx.compose.ui.test.ComposeUiTest.onAllText(t: String) =
        onAllNodes(androidx.compose.ui.test.hasText(t, substring = true)).fetchSemanticsNodes()
}
