/*
 * Drives `DevisDialog` through Compose UI tests, with the real `DossierViewModel` or
 * `DevisListViewModel` talking to stub servers from `Serveurs`. The services server and the
 * session are set up once for the class; the PER_CLASS lifecycle lets `@BeforeAll` and `@AfterAll`
 * be instance methods. `editeur` gives each test a fresh backend and a new temporary `user.home`,
 * so whatever the code under test stores under the home directory starts empty. Each test waits
 * for loading, clicks by visible text, then checks the view-model state, the saved settings, the
 * local journals or the sent mail.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runSkikoComposeUiTest
import com.quaneza.atelierpresto.data.GmailApi
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.saveSetting
import com.quaneza.telranex2.data.api.Connecte
import com.quaneza.telranex2.data.api.PresenceApi
import com.quaneza.telranex2.data.api.TelranexApi
import com.quaneza.telranex2.data.repository.MypressoDossierRepository
import com.quaneza.telranex2.model.MotifSauvegarde
import com.quaneza.telranex2.presentation.Chargement
import com.quaneza.telranex2.presentation.DevisListViewModel
import com.quaneza.telranex2.presentation.DossierViewModel
import com.quaneza.telranex2.stubs.Serveurs
import com.quaneza.telranex2.web.presence.ConfigPresence
import com.quaneza.telranex2.web.presence.Presence
import com.quaneza.telranex2.web.theme.TelranexTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.nio.file.Files
import java.util.Base64
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** L'éditeur de devis et ses fenêtres, avec le vrai view-model contre le serveur de remplacement. */
@OptIn(ExperimentalTestApi::class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DevisDialogTest {
    /**
     * Shared by every test; its URL is published as `telranex.services.url` before any test runs,
     * and it is stopped in `apres`.
     */
    private val services = Serveurs.services()
    /**
     * Kept so `apres` can put back the real home directory after the tests have pointed it at
     * temporary folders.
     */
    private val home = System.getProperty("user.home")

    @BeforeAll fun avant() {
        System.setProperty("telranex.services.url", services.url)
        Session.connecter("ana.dupont")
    }

    @AfterAll fun apres() {
        services.arreter()
        System.clearProperty("telranex.services.url")
        // Restores `user.home`, which `editeur` and other tests replace.
        System.setProperty("user.home", home)
    }

    // Devis 7001 du dossier 24101, ouvert par CHIFFRAGE ; serveur et réglages neufs à chaque test.
    private fun editeur(test: SkikoComposeUiTest.(DossierViewModel) -> Unit) {
        // A backend per call; it is stopped in `finally` even when the test body fails.
        val backend = Serveurs.backend()
        // A new temporary directory per test, so settings and journals written under the home
        // directory start empty.
        System.setProperty("user.home", Files.createTempDirectory("devis").toString())
        try {
            // The view-model loads dossier 24101 from the fresh backend.
            val vm = DossierViewModel(MypressoDossierRepository(TelranexApi(backend.url)), 24101)
            runSkikoComposeUiTest(Size(1900f, 1150f)) {
                setContent {
                    TelranexTheme {
                        val s by vm.state.collectAsState()
                        // The dialog is composed only while a devis is loaded or loading;
                        // `fermerDevis` is its close callback, so closing removes it from the
                        // tree.
                        if (s.devis != null || s.chargementDevis is Chargement.EnCours) DevisDialog(vm, vm::fermerDevis)
                    }
                }
                // The devis is opened only once the dossier load has ended.
                attendre { !vm.state.value.chargement }
                vm.ouvrirDevis("2026-03-10")
                // The test body runs only after the devis has fully loaded.
                attendre { vm.state.value.chargementDevis is Chargement.Charge }
                test(vm)
            }
        } finally {
            backend.arreter()
        }
    }

    /**
     * Every wait in this class shares a 15-second limit; `waitUntil` throws when it is exceeded,
     * which fails the test.
     */
    private fun SkikoComposeUiTest.attendre(condition: () -> Boolean) = waitUntil(timeoutMillis = 15_000, condition = condition)
    /**
     * Matches on substrings, so a partial label is enough.
     */
    private fun SkikoComposeUiTest.attendreTexte(t: String) =
        attendre { onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Clicks the first node with exactly this text; when a label appears more than once, the first
     * one in tree order wins.
     */
    private fun SkikoComposeUiTest.clic(t: String) = onAllNodesWithText(t).onFirst().performClick()
    /**
     * Finds an editable field whose own text or one of whose descendants matches the label, which
     * covers fields whose label is a child node.
     */
    private fun SkikoComposeUiTest.champ(libelle: String) =
        onAllNodes(hasSetTextAction() and (hasText(libelle) or hasAnyDescendant(hasText(libelle)))).onFirst()
    /**
     * Fails at once with a NullPointerException if no devis is loaded.
     */
    private fun DossierViewModel.devis() = state.value.devis!!

    @Test
    fun `CHIFFRAGE ouvre le devis, ligne modifiee et texte ajoute, enregistres puis relus`() = editeur { vm ->
        attendreTexte("Devis N° 7001 – indice 1")
        // Edits the first field showing this designation; the escaped quote is part of the text.
        onAllNodesWithText("Collier de colmatage 8\"").onFirst().performTextReplacement("Collier de colmatage 10\"")
        onAllNodesWithContentDescription("Ajouter : Type de fuites").onFirst().performClick()
        clic("Trou par corrosion")
        clic("Enregistrer")
        // `devisEnregistre` being set shows that the save has returned.
        attendre { vm.state.value.devisEnregistre != null }
        // The devis is closed and reopened, so the checks below read what the backend stored
        // rather than the edited state in memory.
        vm.fermerDevis()
        vm.ouvrirDevis("2026-03-10")
        attendre { vm.state.value.chargementDevis is Chargement.Charge }
        assertTrue(vm.devis().lignes.any { it.designation == "Collier de colmatage 10\"" })
        assertTrue(vm.devis().typesFuites.any { it.texte == "Trou par corrosion" })
        // The reloaded line is also shown on screen.
        attendreTexte("Collier de colmatage 10\"")
    }

    @Test
    fun `lignes Taxi Express, course du tableau et tarif Geodis`() = editeur { vm ->
        clic("Taxi / Express")
        attendreTexte("Coursiers Lyonnais")
        clic("Coursiers Lyonnais")
        clic("Ajouter au chiffrage")
        // The stub devis starts with two lines, so a third line means the course was added.
        attendre { vm.devis().lignes.size == 3 }
        // Achat 68 majoré de 12,5 % (76,50), puis × 1,3.
        assertEquals(99.45, vm.devis().lignes.last().prixVente)
        clic("Taxi / Express")
        // Waits until some editable field holds "69" before typing the weight.
        attendre { onAllNodes(hasSetTextAction() and hasText("69")).fetchSemanticsNodes().isNotEmpty() }
        champ("Poids (kg)").performTextReplacement("12")
        attendreTexte("Prix d'achat Geodis")
        // Two "Ajouter au chiffrage" buttons are now present; `onLast` picks the last one in tree
        // order.
        onAllNodesWithText("Ajouter au chiffrage").onLast().performClick()
        attendre { vm.devis().lignes.size == 4 }
        // The designation is built from the carrier, the destination with its number, and the
        // weight.
        assertTrue(vm.devis().lignes.last().designation.startsWith("Transport GEODIS – Feyzin (69) – 12 kg"))
    }

    @Test
    fun `lignes de deplacement, itineraire, peages, carburant et carte`() = editeur { vm ->
        saveSetting("deplacement.taux_horaire", "60.0")
        clic("Déplacement")
        clic("Lyon")
        attendreTexte("Aller :")
        attendre { onAllNodesWithContentDescription("Carte Google Maps du trajet").fetchSemanticsNodes().isNotEmpty() }
        clic("Renault Master")
        clic("Ajouter au chiffrage")
        // A trip adds two lines at once, taking the count from 2 to 4.
        attendre { vm.devis().lignes.size == 4 }
        // The FO line carries the trip costs and the MO line carries the travel time.
        val (fo, mo) = vm.devis().lignes.takeLast(2)
        assertTrue(fo.designation.startsWith("Déplacement Lyon → Feyzin") && fo.moFo == "FO" && fo.prixVente!! > 0)
        assertTrue(mo.designation.startsWith("Temps de trajet Déplacement Lyon") && mo.moFo == "MO" && mo.prixVente == 60.0)
        // The chosen vehicle is remembered as the enum name under `deplacement.vehicule`.
        assertEquals("MASTER", com.quaneza.atelierpresto.loadSetting("deplacement.vehicule"))
    }

    @Test
    fun `depuis l'ecran Devis, duplication, apercu PDF, dossier et pointages`() {
        // Opens devis 7001 from the Devis list view-model instead of going through `editeur`, with
        // the same fresh backend and home directory.
        val backend = Serveurs.backend()
        System.setProperty("user.home", Files.createTempDirectory("devis").toString())
        try {
            val vm = DevisListViewModel(MypressoDossierRepository(TelranexApi(backend.url)))
            var dossier = 0L
            runSkikoComposeUiTest(Size(1900f, 1150f)) {
                // The third argument receives the dossier id when "Ouvrir le dossier" is clicked.
                setContent { TelranexTheme { DevisDialog(vm, vm::fermerDevis) { dossier = it } } }
                vm.ouvrirDevis(7001)
                attendre { vm.state.value.chargementDevis is Chargement.Charge }
                clic("Ouvrir le dossier")
                // The callback has already run by the time `performClick` returns.
                assertEquals(24101L, dossier)
                clic("Dupliquer")
                // `dupliqueDe` holds the source number, while the copy gets a new positive numeric
                // number.
                attendre { vm.state.value.dupliqueDe == "7001" }
                val copie = vm.state.value.devis!!.numero
                assertTrue(copie != "7001" && copie.toLong() > 0)
                attendreTexte("copie du devis N° 7001")
                clic("Aperçu PDF")
                attendre { onAllNodesWithContentDescription("Page 1").fetchSemanticsNodes().isNotEmpty() }
                // More than one "Fermer" exists at this point; the last one in tree order closes
                // the preview.
                onAllNodesWithContentDescription("Fermer").onLast().performClick()
                clic("Pointages FAB")
                attendreTexte("Pointages de la FAB")
            }
        } finally {
            backend.arreter()
        }
    }

    @Test
    fun `nouvel indice puis retour a l'indice precedent`() = editeur { vm ->
        clic("Nouvel indice")
        clic("Passer à l'indice 2")
        // Waits for the save of indice 2 to come back.
        attendre { vm.state.value.devisEnregistre?.indice == 2 }
        clic("Indices")
        clic("Indice 1")
        clic("Revenir à l'indice 1")
        // Going back reloads indice 1 as the current devis.
        attendre { vm.devis().indice == 1 }
        attendreTexte("Devis N° 7001 – indice 1")
    }

    @Test
    fun `sauvegarde faite puis restauree depuis la fenetre des sauvegardes`() = editeur { vm ->
        vm.modifierDevis { it.copy(remiseGlobale = 10.0) }
        attendre { vm.devis().remiseGlobale == 10.0 }
        clic("Sauvegardes")
        clic("Sauvegarder maintenant")
        // Counting the "Manuelle" rows is how the test knows the save has landed.
        attendre { onAllNodesWithText("Manuelle").fetchSemanticsNodes().size == 1 }
        vm.modifierDevis { it.copy(remiseGlobale = 20.0) }
        attendre { vm.devis().remiseGlobale == 20.0 }
        // Lets the UI take in the 20 % change before the second manual save.
        waitForIdle()
        clic("Sauvegarder maintenant")
        attendre { onAllNodesWithText("Manuelle").fetchSemanticsNodes().size == 2 }
        // Left unsaved on purpose: restoring first records this state as AVANT_RESTAURATION.
        vm.modifierDevis { it.copy(remiseGlobale = 30.0) }
        // Les plus récentes d'abord : la seconde « Manuelle » est celle à 10 %.
        onAllNodesWithText("Manuelle")[1].performClick()
        clic("Restaurer cette version")
        attendre { vm.devis().remiseGlobale == 10.0 }
        // The local journal for devis 7001: OUVERTURE when opened, two manual saves, then the
        // entry written just before restoring.
        val journal = JournauxDevis.charger("7001").sauvegardes.map { it.motif }
        assertEquals(listOf(MotifSauvegarde.OUVERTURE, MotifSauvegarde.MANUELLE, MotifSauvegarde.MANUELLE,
            MotifSauvegarde.AVANT_RESTAURATION), journal)
        // The latest entry holds the 30 % state that the restore replaced.
        assertEquals(30.0, JournauxDevis.charger("7001").derniere!!.devis.remiseGlobale)
    }

    @Test
    fun `envoi compta, le mail part avec le PDF dans la boite d'envoi`() = editeur {
        clic("Envoi compta")
        clic("Envoyer")
        attendreTexte("Détail du devis envoyé à compta@societe.example")
        // `single()` fails unless exactly one message is in the outbox.
        val mail = GmailApi.boiteEnvoi().listFiles()!!.single().readText()
        assertTrue("application/pdf" in mail)
        // In the raw message the attachment name appears Base64-encoded, so the test looks for it
        // in that form.
        assertTrue(Base64.getEncoder().encodeToString("Details_devis_7001_indice_1.pdf".toByteArray()) in mail)
    }

    @Test
    fun `une autre instance sur le meme devis affiche le bandeau de presence`() {
        val presence = Serveurs.presence()
        try {
            // Registers another instance directly on the presence server as being on the Devis
            // screen with devis 7001 open.
            runBlocking { PresenceApi(presence.url, "cle-locale").signaler(Connecte("instance-bob", "bob", "Bob Martin", "POSTE-2", "Devis", listOf(7001))) }
            // `Presence.suivre` runs in the background on `Dispatchers.Default` until it is
            // cancelled.
            val suivi = CoroutineScope(Dispatchers.Default).launch {
                Presence.suivre(ConfigPresence(presence.url, "cle-locale", "POSTE-1"), "ana", "Ana Dupont") { "Devis" }
            }
            // `editeur` starts its own backend; the banner has to appear while the presence
            // tracking is running.
            editeur { attendreTexte("Ce devis est aussi ouvert par Bob Martin") }
            // Tracking is stopped before the presence server shuts down in `finally`.
            runBlocking { suivi.cancelAndJoin() }
        } finally {
            presence.arreter()
        }
    }
}
