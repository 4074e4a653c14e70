/*
 * Checks the presence flow against a local presence server, over real HTTP. A second client plays
 * Bob. Presence.suivre follows as Ana in a background coroutine while the UI shows the connected
 * list and the open-devis banner. The test waits until the server records Ana on devis 42, then
 * cancels the follow and checks that only Bob remains, both on the server and locally.
 */
package com.quaneza.telranex2.web.presence

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.quaneza.telranex2.data.api.Connecte
import com.quaneza.telranex2.data.api.PresenceApi
import com.quaneza.telranex2.stubs.Serveurs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

/** La présence contre le serveur de présence de remplacement (vrais appels HTTP locaux). */
@OptIn(ExperimentalTestApi::class)
class PresenceTest {

    @Test fun `suivre signale, liste les connectes, montre le devis partage et envoie le depart`() = runComposeUiTest {
        val serveur = Serveurs.presence()
        // A separate client with the same key stands in for Bob. Each signaler call returns the
        // server's current list of connected users, which the test reads.
        val autre = PresenceApi(serveur.url, "cle-locale")
        val bob = Connecte("instance-bob", "bob", "Bob Martin", "POSTE-2", "Devis", listOf(42))
        try {
            // Bob is registered before Ana's follow starts, so her first list already includes
            // him.
            runBlocking { autre.signaler(bob) }
            // The follow runs on Dispatchers.Default until it is cancelled, independent of the
            // test's UI clock.
            val suivi = CoroutineScope(Dispatchers.Default).launch {
                Presence.suivre(ConfigPresence(serveur.url, "cle-locale", "POSTE-1"), "ana", "Ana Dupont") { "Devis" }
            }
            setContent { Column { BoutonConnectes(); BandeauDevisOuvert("42") } }
            // Le bandeau ouvre ma présence sur le devis 42 : le signalement repart avec lui.
            waitUntil(timeoutMillis = 10_000) { Presence.autresSurDevis(42).isNotEmpty() }
            // The button's description counts both Ana and Bob.
            onNodeWithContentDescription("2 connectés").performClick()
            onNodeWithText("Ana Dupont (vous)").assertExists()
            onNodeWithText("Devis N° 42 · POSTE-2").assertExists()
            waitUntil(timeoutMillis = 10_000) {
                // Comme le gestionnaire de snapshots du bureau : publie l'ouverture du devis au suivi.
                Snapshot.sendApplyNotifications()
                // Each poll re-signals Bob and looks in the returned list for Ana's entry with
                // devis 42.
                runBlocking { autre.signaler(bob).singleOrNull { it.login == "ana" }?.devis?.contains(42L) == true }
            }
            runBlocking {
                // cancelAndJoin waits until the follow has finished, and the test then expects
                // only Bob to remain on the server.
                suivi.cancelAndJoin()
                assertEquals(listOf("bob"), autre.signaler(bob).map { it.login })
            }
            // Once the follow has ended, the local list of connected users must be empty.
            assertEquals(emptyList(), Presence.connectes)
        } finally {
            // Stops the server even when an assertion fails.
            serveur.arreter()
        }
    }
}
