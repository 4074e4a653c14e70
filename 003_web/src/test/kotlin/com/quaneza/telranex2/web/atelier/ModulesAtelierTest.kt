/*
 * Compose UI tests that drive the workshop modules through EcranModuleAtelier with a logged-in
 * Session. They check the "shown / total" counters in the tab titles. They run create, edit and
 * delete cycles and confirm them through CcpuApi. They also cover label printing to a fake local
 * Zebra printer, order badges, and a transport notice that reaches the Gmail outbox. The companion
 * object points user.home at a temporary directory for the whole class and puts the old value back
 * afterwards. Most tests call module() first, which logs in and sets the content. dansLigne finds
 * a button inside the row that carries a given text.
 */
package com.quaneza.telranex2.web.atelier

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.data.GmailApi
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.expexpress.AppViewModel
import com.quaneza.expexpress.Ecran
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Les modules de l'atelier à travers EcranModuleAtelier, sur les remplaçants des paquets du fabricant.
 * Les créations vont sur le site Allage ; les comptes vérifiés portent sur Saint-Romain.
 */
@OptIn(ExperimentalTestApi::class)
class ModulesAtelierTest {

    /**
     * home is read when the companion initialises, before avant runs, so apres puts back the real
     * value.
     */
    companion object {
        // Réglages et boîte d'envoi dans un dossier temporaire, pas dans le vrai ~/.telranex.
        private val home = System.getProperty("user.home")
        @JvmStatic @BeforeAll fun avant() { System.setProperty("user.home", Files.createTempDirectory("h10-home").toString()) }
        @JvmStatic @AfterAll fun apres() { System.setProperty("user.home", home) }
    }

    /**
     * Logging in before setContent makes the module open directly, without the login form. The
     * transport test passes an email address as its login.
     */
    private fun ComposeUiTest.module(m: ModuleAtelier, vm: AppViewModel = AppViewModel(), login: String = "jean.dupont") {
        Session.connecter(login)
        setContent { EcranModuleAtelier(m, vm) }
    }

    /** Le bouton [bouton] de la ligne dont le texte est [ligne]. */
    private fun ComposeUiTest.dansLigne(ligne: String, bouton: String) =
        onNode(hasText(bouton) and hasAnyAncestor(hasText(ligne, substring = true)))

    /** Imprimante Zebra factice : un port local qui garde chaque envoi reçu. */
    private class Imprimante : AutoCloseable {
        private val serveur = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        val port = serveur.localPort
        val recus = CopyOnWriteArrayList<String>()
        init {
            // Connections are handled one at a time. Each one is read to end of stream, so a job
            // is recorded only after the client closes its side. CopyOnWriteArrayList is used
            // because the test thread reads recus while this thread appends to it.
            thread(isDaemon = true) {
                // When close() makes accept throw, runCatching ends the loop quietly.
                runCatching { while (true) serveur.accept().use { recus += it.getInputStream().readBytes().decodeToString() } }
            }
        }
        // Closing the server socket is what ends the accept thread.
        override fun close() = serveur.close()
    }

    @Test fun `sans session le module demande la connexion, la déconnexion y revient`() = runComposeUiTest {
        Session.deconnecter()
        setContent { EcranModuleAtelier(ModuleAtelier.CERTIFICATS, AppViewModel()) }
        onNodeWithText("Identifiant").performTextInput("jean.dupont")
        onNodeWithText("Se connecter").performClick()
        onNodeWithText("monportail · Jean Dupont").assertExists()
        onNodeWithContentDescription("Se déconnecter de monportail").performClick()
        onNodeWithText("Se connecter").assertExists()
    }

    @Test fun `tôles - filtres coulée ou repère, épaisseur, nuance, remise à zéro et site`() = runComposeUiTest {
        module(ModuleAtelier.CERTIFICATS)
        onNodeWithText("Tôles – 4 / 4").assertExists()
        // Espaces ignorés, casse ignorée, coulée ou repère.
        onNodeWithText("Coulée ou repère").performTextInput(" c4587 ")
        // " c4587 " with spaces and lower case matches 2 of the 4 sheets.
        onNodeWithText("Tôles – 2 / 4").assertExists()
        // The 8 mm chip narrows those 2 to 1, so the text filter and the chip combine.
        onNodeWithText("8 mm").performClick()
        onNodeWithText("Tôles – 1 / 4").assertExists()
        // Resetting between checks lets each filter be tested alone.
        onNodeWithText("Réinitialiser les filtres").performClick()
        onNodeWithText("Coulée ou repère").performTextInput("t-104")
        onNodeWithText("Tôles – 1 / 4").assertExists()
        onNodeWithText("Réinitialiser les filtres").performClick()
        onNodeWithText("S235").performClick()
        onNodeWithText("Tôles – 1 / 4").assertExists()
        onNodeWithText("Réinitialiser les filtres").performClick()
        onNodeWithText("Tôles – 4 / 4").assertExists()
        // The Allage chip lists only that site's sheet T-201; the Saint-Romain sheet T-101
        // disappears.
        onNodeWithText("Allage").performClick()
        onNodeWithText("T-201 · coulée C60110 · 6 mm · Multi 6").assertExists()
        onNodeWithText("T-101", substring = true).assertDoesNotExist()
    }

    @Test fun `tôle - création, modification enregistrées par l'API, suppression de la liste`() = runComposeUiTest {
        module(ModuleAtelier.CERTIFICATS)
        onNodeWithText("Allage").performClick()
        onNodeWithText("Nouvelle tôle").performClick()
        onNodeWithText("Repère").performTextInput("T-900")
        onNodeWithText("N° de coulée").performTextInput("X1")
        onNodeWithText("Épaisseur (mm)").performTextInput("15")
        onNodeWithText("Enregistrer").performClick()
        // The Modifier button is found through its row, because every row has one.
        dansLigne("T-900 · coulée X1 · 15 mm · Multi 6", "Modifier").performClick()
        onNodeWithText("N° de coulée").performTextReplacement("X2")
        onNodeWithText("Enregistrer").performClick()
        val ligne = "T-900 · coulée X2 · 15 mm · Multi 6"
        onNodeWithText(ligne).assertExists()
        // This checks that the edit reached CcpuApi's Allage list, not only the screen.
        assertTrue(runBlocking { CcpuApi.listToles(SiteImputation.ALLAGE) }.any { it.repere == "T-900" && it.noCoulee == "X2" })
        dansLigne(ligne, "Supprimer").performClick()
        // The second "Supprimer" is the last one composed: the confirm button, not a row button.
        onAllNodesWithText("Supprimer").onLast().performClick()
        onNodeWithText(ligne).assertDoesNotExist()
    }

    @Test fun `tiges et écrous - filtres, création, modification, suppression`() = runComposeUiTest {
        module(ModuleAtelier.CERTIFICATS)
        onNodeWithText("Tiges / Écrous").performClick()
        onNodeWithText("Tiges / écrous – 2 / 2").assertExists()
        // Repère et n° de commande se combinent (ET).
        onNodeWithText("Repère").performTextInput(" m16 ")
        onNodeWithText("Tiges / écrous – 1 / 2").assertExists()
        onNodeWithText("N° de commande").performTextInput("121")
        // " m16 " alone leaves 1 of 2; adding "121" leaves 0, so the filters combine with AND.
        onNodeWithText("Tiges / écrous – 0 / 2").assertExists()
        onNodeWithText("Réinitialiser les filtres").performClick()
        onNodeWithText("8.8").performClick()
        onNodeWithText("M20-88 · commande CF-2024-121 · 8.8").assertExists()
        onNodeWithText("Tiges / écrous – 1 / 2").assertExists()
        // Clicking 8.8 again clears the grade filter before the Allage chip is chosen.
        onNodeWithText("8.8").performClick()
        onNodeWithText("Allage").performClick()
        onNodeWithText("Nouvelle tige / écrou").performClick()
        // La fiche s'ouvre par-dessus les filtres du même nom.
        onAllNodesWithText("Repère").onLast().performTextInput("M30-X")
        onAllNodesWithText("N° de commande").onLast().performTextInput("CF-9")
        onNodeWithText("Enregistrer").performClick()
        dansLigne("M30-X · commande CF-9 · 8.8", "Modifier").performClick()
        onAllNodesWithText("N° de commande").onLast().performTextReplacement("CF-10")
        onNodeWithText("Enregistrer").performClick()
        val ligne = "M30-X · commande CF-10 · 8.8"
        onNodeWithText(ligne).assertExists()
        assertTrue(runBlocking { CcpuApi.listTigesEcrous(SiteImputation.ALLAGE) }.any { it.noCommande == "CF-10" })
        dansLigne(ligne, "Supprimer").performClick()
        onAllNodesWithText("Supprimer").onLast().performClick()
        onNodeWithText(ligne).assertDoesNotExist()
    }

    @Test fun `étiquettes - file sans doublon, exemplaires, la file imprimée part à l'imprimante et se vide, impression directe`() = runComposeUiTest {
        // use closes the fake printer even when an assertion fails.
        Imprimante().use { zebra ->
            module(ModuleAtelier.CERTIFICATS)
            onNodeWithText("Tiges / Écrous").performClick()
            dansLigne("M16-B7", "Étiquette").performClick()
            onNodeWithText("Étiquettes – 1 à imprimer").assertExists()
            // Un second ajout de la même pièce (même id CCPU) ne la met pas deux fois en file.
            onNodeWithText("Tiges / Écrous").performClick()
            dansLigne("M16-B7", "Étiquette").performClick()
            // Adding the same part again left one entry in the queue; "+1" raises its copies to 2.
            onNodeWithText("+1").performClick()
            onNode(hasText("Étiquettes") and hasText("2")).assertExists()
            // Setting the port to the fake printer sends the job to the local socket.
            onNodeWithText("Port").performTextReplacement(zebra.port.toString())
            onNodeWithText("Imprimer").performClick()
            // One connection means the whole queue left as a single job, after which the queue is
            // empty.
            waitUntil(timeoutMillis = 5_000) { zebra.recus.size == 1 }
            onNodeWithText("Étiquettes – 0 à imprimer").assertExists()
            // Impression directe depuis la fiche, sur la même imprimante.
            onNodeWithText("Tiges / Écrous").performClick()
            dansLigne("M20-88", "Modifier").performClick()
            onNodeWithText("Imprimer l'étiquette").performClick()
            // Printing straight from the sheet opens a second connection.
            waitUntil(timeoutMillis = 5_000) { zebra.recus.size == 2 }
        }
    }

    @Test fun `listing - le compteur de l'onglet Listing tôles ne compte que les tôles en stock, pas le hors stock`() = runComposeUiTest {
        module(ModuleAtelier.CERTIFICATS)
        // The badge reads 3 while the Tôles tab shows 4, because the out-of-stock sheet is not
        // counted.
        onNode(hasText("Listing tôles") and hasText("3")).assertExists()
    }

    @Test fun `commandes - liste, badge des non vérifiées et onglets`() = runComposeUiTest {
        module(ModuleAtelier.COMMANDES)
        onNode(hasText("Commandes") and hasText("3")).assertExists()
        // Marking CF-2024-121 as verified brings the badge from 3 to 2.
        onNodeWithText("Vérifiée").performClick() // CF-2024-121, reçue
        onNode(hasText("Commandes") and hasText("2")).assertExists()
        onNodeWithText("Demandes de prix").performClick()
        onNodeWithText("CF-2024-131", substring = true).assertExists()
    }

    @Test fun `transport - sous-menu d'ExpExpress, compte à valider et mail dans la boîte d'envoi`() = runComposeUiTest {
        val vm = AppViewModel()
        // The view model is created here so the test can read vm.ecran afterwards.
        module(ModuleAtelier.TRANSPORT, vm, "jean.dupont@exemple.fr")
        onNodeWithText("Destinataire").performTextInput("Client")
        onNodeWithText("Mail").performTextInput("client@exemple.fr")
        onNodeWithText("N° de récépissé").performTextInput("R-1")
        onNodeWithText("Préparer l'avis").performClick()
        // Preparing the notice puts one item in Envois, waiting for validation.
        onNode(hasText("Envois") and hasText("1")).assertExists()
        onNodeWithText("Valider et envoyer").performClick()
        // The send is awaited by polling the outbox directory under the temporary home.
        waitUntil(timeoutMillis = 5_000) { GmailApi.boiteEnvoi().listFiles()?.isNotEmpty() == true }
        onNodeWithText("Carnet").performClick()
        // The Carnet tab switches the shared view model to Ecran.CARNET.
        assertEquals(Ecran.CARNET, vm.ecran)
    }
}
