/*
 * Runs the desktop client: main checks that only one instance runs, prepares storage, update
 * checks and preconfiguration, then opens the login window, and once signed in the main window. Each dossier id sent back by the
 * main screen goes into the shared map dossiersOuverts as an open-request counter, and the application
 * draws one dossier window per key. A dossier window stays open until its FenetreDossier calls
 * onFermer, which removes the id from the map. The platform data folder, screen size and presence
 * settings are read from system properties, environment variables and AWT.
 */
@file:JvmName("MainKt")

package com.quaneza.telranex2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.quaneza.atelierpresto.ui.EchelleProportionnelle
import com.quaneza.expexpress.data.LocalStore
import com.quaneza.telranex2.web.EntreeMenu
import com.quaneza.telranex2.web.FenetreDossier
import com.quaneza.telranex2.web.TelranexConfig
import com.quaneza.telranex2.web.dossier.onglets.JournauxDevis
import com.quaneza.telranex2.web.presence.ConfigPresence
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Taskbar
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableSharedFlow
import org.jetbrains.skia.Image

/** Configuration du client : serveur, lancement d'Olympe et présence. */
internal val config = TelranexConfig(apiBaseUrl = System.getProperty("telranex.api.url") ?: "https://backend.example", lancerOlympe = ::lancerOlympe, presence = configPresence())

/** Présence : branchée seulement si l'URL et la clé sont fournies (sinon module muet). */
private fun configPresence(): ConfigPresence? {
    // Presence stays off (null) unless both properties are present and not blank.
    val url = System.getProperty("telranex.presence.url")?.takeIf { it.isNotBlank() } ?: return null
    val cle = System.getProperty("telranex.presence.cle")?.takeIf { it.isNotBlank() } ?: return null
    // The station name comes from COMPUTERNAME, or else from the first label of the host name (for
    // example "poste3.lan" gives "poste3"), or is empty if the lookup fails.
    val poste = System.getenv("COMPUTERNAME")?.takeIf { it.isNotBlank() }
        ?: runCatching { InetAddress.getLocalHost().hostName.substringBefore('.') }.getOrDefault("")
    return ConfigPresence(url, cle, poste)
}

/** Icône du programme (icone.png), chargée au premier usage. */
internal val icone: ImageBitmap? by lazy {
    // The anonymous object only supplies a class loader for the resource; the icon is null if the
    // resource is missing.
    object {}.javaClass.getResourceAsStream("/icone.png")
        ?.use { Image.makeFromEncoded(it.readBytes()).toComposeImageBitmap() }
}

/** Dossiers (devis) actuellement ouverts dans une fenêtre — pour ne pas la dédoubler. */
internal val dossiersOuverts = mutableStateMapOf<Long, Int>()

/** Actions choisies dans les menus, diffusées à l'application. */
internal val actionsMenu = MutableSharedFlow<String>(extraBufferCapacity = 8)

/**
 * The order matters: the Mac menu properties are set before any window is created, and the
 * single-instance check comes first so a second launch returns before it touches storage or starts
 * work.
 */
fun main() {
    // Barre des menus « de l'appli » façon Mac.
    System.setProperty("apple.laf.useScreenMenuBar", "true")
    System.setProperty("apple.awt.application.name", "Telranex")
    // Une seule instance Telranex : si déjà ouverte, on active la fenêtre qui y est déjà et
    // on quitte la seconde.
    if (!InstanceUnique.acquerir()) return
    // Journaux de devis embarqués : stockés sur disque dans le dossier de données de Telranex.
    JournauxDevis.stockage = StockageFichiers(dossierDonnees().resolve("journaux-devis"))
    // Vérification de mise à jour en arrière-plan.
    MiseAJour.verifierEnArrierePlan()
    // Préconfiguration du carnet Expexpress (propriétés -D au lancement).
    LocalStore.preconfigurerCarnet(
        System.getProperty("expexpress.carnet.url"),
        System.getProperty("expexpress.carnet.cle"),
    )
    // Fenêtre de connexion tant que personne n'est connecté, puis fenêtre principale et une
    // fenêtre par dossier ouvert (ComposableSingletonsMainKt.applicationLambda).
    application(content = ComposableSingletonsMainKt.applicationLambda)
}

/** Ramène la fenêtre au premier plan quand une nouvelle instance est demandée. */
@Composable
internal fun FrameWindowScope.PremierPlanSurDemande(etat: WindowState) {
    // Zero means no activation has been asked for, so the first launch does not force focus; each
    // later change restarts the effect.
    val demandes = InstanceUnique.demandesActivation
    LaunchedEffect(demandes) {
        if (demandes != 0) {
            etat.isMinimized = false
            window.toFront()
            window.requestFocus()
        }
    }
}

/**
 * Walks the menu tree recursively: an entry without children becomes an item that reports its
 * code, and any other entry becomes a submenu.
 */
@Composable
internal fun MenuScope.EntreesMenu(e: EntreeMenu, onChoix: (String) -> Unit) {
    if (e.enfants.isEmpty()) Item(e.libelle) { onChoix(e.code) }
    else {
        Menu(e.libelle) {
            for (enfant in e.enfants) EntreesMenu(enfant, onChoix)
        }
    }
}

/** Fenêtre d'un dossier, centrée, à 85 % de la zone utile de l'écran (75 % au minimum). */
@Composable
internal fun FenetreDuDossier(id: Long, icone: BitmapPainter?) {
    var titre by remember { mutableStateOf("Dossier de colmatage") }
    // Closing the window only increments this counter for FenetreDossier; the window itself
    // disappears only when onFermer removes the id.
    var demandeFermeture by remember { mutableStateOf(0) }
    // Read once per window. With usable bounds of 1440×900, the window opens at 1224×765 dp with a
    // minimum of 1080×675.
    val ecran = remember { zoneUtileEcran() }
    val etat = rememberWindowState(
        position = WindowPosition(Alignment.Center),
        size = DpSize((ecran.width * 0.85f).dp, (ecran.height * 0.85f).dp),
    )
    Window(
        onCloseRequest = { demandeFermeture++ },
        state = etat,
        title = "Telranex — $titre",
        icon = icone,
    ) {
        LaunchedEffect(Unit) {
            window.minimumSize = Dimension(
                (ecran.width * 0.75f).toInt(), (ecran.height * 0.75f).toInt()
            )
        }
        // The first value of 1 comes from the open that created the window, so only later requests
        // (2 or more) raise it.
        val demandes = dossiersOuverts[id] ?: 0
        LaunchedEffect(demandes) {
            if (demandes > 1) { // le premier passage sert d'amorce
                etat.isMinimized = false
                window.toFront()
                window.requestFocus()
            }
        }
        EchelleProportionnelle {
            FenetreDossier(
                config = config,
                id = id,
                demandeFermeture = demandeFermeture,
                onTitre = { titre = it },
                onFermer = { dossiersOuverts.remove(id) },
            )
        }
    }
}

/** Zone utile de l'écran principal (barre des menus et Dock exclus) en points logiques. */
private fun zoneUtileEcran(): Rectangle = runCatching {
    // Falls back to 1600×1000 when the environment cannot report bounds, for example when it is
    // headless.
    GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
}.getOrDefault(Rectangle(0, 0, 1600, 1000))

/** Dossier de données de Telranex selon l'OS. */
private fun dossierDonnees(): File {
    val maison = System.getProperty("user.home")
    val os = System.getProperty("os.name").lowercase()
    // On Windows, if APPDATA is missing, the data folder goes in the home directory.
    return if (os.contains("win")) File(System.getenv("APPDATA") ?: maison, "Telranex")
    else if (os.contains("mac")) File(maison, "Library/Application Support/Telranex")
    else File(maison, ".telranex")
}

/** Ouvre Olympe. Renvoie null si lancée, ou le message d'erreur à afficher. */
private fun lancerOlympe(): String? = try {
    val os = System.getProperty("os.name").orEmpty().lowercase()
    val absente = "Olympe n'est pas installée sur ce poste"
    if (os.contains("mac")) {
        val p = ProcessBuilder("open", "-b", "com.quaneza.olympe2").redirectErrorStream(true).start()
        // A nonzero exit code within ten seconds is reported as "not installed"; otherwise the
        // launch counts as a success (null).
        if (p.waitFor(10, TimeUnit.SECONDS) && p.exitValue() != 0) absente else null
    } else if (os.contains("win")) {
        // Candidates whose environment variable is missing are dropped; the first path that is an
        // existing file wins, in the order listed.
        val candidats = listOfNotNull(
            System.getenv("LOCALAPPDATA")?.let { "$it\\Programs\\Olympe\\Olympe.exe" },
            System.getenv("LOCALAPPDATA")?.let { "$it\\Olympe\\Olympe.exe" },
            System.getenv("ProgramFiles")?.let { "$it\\Olympe\\Olympe.exe" },
        ).map { File(it) }
        val exe = candidats.firstOrNull { it.isFile }
        if (exe == null) absente else {
            // The process starts in the executable's own folder, and the call does not wait for
            // it.
            ProcessBuilder(exe.path).directory(exe.parentFile).start(); null
        }
    } else {
        val candidats = listOf("/opt/olympe/bin/Olympe", "/opt/Olympe/bin/Olympe").map { File(it) }
        // On other systems, only a fixed path the current user can execute is accepted.
        val exe = candidats.firstOrNull { it.canExecute() }
        if (exe == null) absente else {
            ProcessBuilder(exe.path).start(); null
        }
    }
} catch (e: Exception) {
    "Impossible d'ouvrir Olympe : ${e.message}"
}
