package com.quaneza.telranex2

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quaneza.atelierpresto.EtatMiseAJour
import com.quaneza.atelierpresto.MisesAJour
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlin.io.copyTo
import kotlin.io.readText
import kotlin.io.use
import kotlin.system.exitProcess

/**
 * Met Telranex à jour tout seul depuis le serveur de publication, d'où les
 * deux branches :
 *
 *  - Windows : l'installateur .exe posé à côté de version.txt.
 *  - macOS   : une archive Telranex-<v>-mac.zip portant le bundle .app,
 *    installée en remplaçant l'.app en place, puis relancée par « open ».
 *
 * jpackage remplit `jpackage.app-version` dans un paquet et la laisse vide
 * sinon. Lancée hors paquet, l'application n'a donc aucune version installée
 * et rien ne se vérifie.
 */
object MiseAJour : MisesAJour {
    private const val SERVEUR = "https://telechargements.example"

    private val mac = System.getProperty("os.name").startsWith("Mac")
    private val windows = System.getProperty("os.name").startsWith("Windows")

    /** Version d'un paquet jpackage, sinon celle donnée par la propriété telranex.version. */
    override val version: String? get() = versionInstallee ?: System.getProperty("telranex.version")

    /** Seulement sous Windows ou macOS, et dans un paquet jpackage : en dehors
     *  d'un paquet il n'y a rien à remplacer. */
    override val actives: Boolean get() = versionInstallee != null && (windows || mac)

    /**
     * Le bundle macOS en cours d'exécution (`Telranex.app`), s'il y en a un.
     *
     * jpackage fournit `jpackage.app-path`, le binaire du lanceur, et le
     * bundle en est le troisième ancêtre.
     */
    private val paquetMac: File? get() = System.getProperty("jpackage.app-path")?.let {
        File(it).parentFile?.parentFile?.parentFile
    }

    /** Version du paquet en cours (jpackage.app-version), ou null hors paquet. */
    private val versionInstallee: String? get() = System.getProperty("jpackage.app-version")

    /** État de la vérification, modifié sur le thread Swing. */
    override var etat by mutableStateOf<EtatMiseAJour>(EtatMiseAJour.Inconnu)
        private set

    /** Propose la version déjà téléchargée, ou lance une vérification s'il n'y en a pas. */
    override fun installer() {
        val (v, f) = telecharge ?: run { verifier(); return }
        SwingUtilities.invokeLater { proposer(v, f) }
    }

    /** Version déjà téléchargée, prête à poser : rien à refaire le moment venu. */
    private var telecharge: Pair<String, File>? = null

    private fun majEtat(nouvel: EtatMiseAJour) = SwingUtilities.invokeLater { etat = nouvel }

    /** Une seule vérification à la fois, même si l'on clique pendant qu'une tourne déjà. */
    private val enCours = AtomicBoolean(false)

    /** Dernière version proposée : une vérification automatique ne la repropose pas. */
    private var proposee: String? = null

    /** À lancer une fois l'application chargée : vérifie le serveur, et propose
     *  l'installation si une version plus récente s'y trouve. */
    fun verifierEnArrierePlan() {
        if (!actives) return
        thread(isDaemon = true, name = "mise-a-jour") {
            // Vérifie à nouveau à intervalles réguliers tant que l'application tourne.
            while (true) {
                rechercher(manuelle = false)
                Thread.sleep(INTERVALLE_MS)
            }
        }
    }

    /** Vérification demandée depuis l'interface. Le résultat s'affiche dans l'état. */
    override fun verifier() {
        if (!actives) return
        thread(isDaemon = true, name = "mise-a-jour-manuelle") { rechercher(manuelle = true) }
    }

    private fun rechercher(manuelle: Boolean) {
        if (!enCours.compareAndSet(false, true)) return
        val actuelle = versionInstallee ?: run { enCours.set(false); return }
        try {
            if (manuelle) majEtat(EtatMiseAJour.Verification)
            val derniere = derniereVersion()
            // Version illisible ou pas plus récente : Telranex est à jour.
            if (derniere == null || comparer(derniere, actuelle) <= 0) return majEtat(EtatMiseAJour.AJour)
            // Sur Mac, un .app qui ne peut pas se remplacer lui-même (hors
            // d'un dossier inscriptible, ou lancé par App Translocation) :
            // on indique de le placer dans Applications.
            if (mac && !remplacable) {
                majEtat(EtatMiseAJour.Erreur("À placer dans Applications"))
                if (manuelle || proposee != derniere) {
                    proposee = derniere
                    SwingUtilities.invokeLater { signalerDeplacement(derniere) }
                }
                return
            }
            majEtat(EtatMiseAJour.Telechargement(derniere))
            val installateur = telecharger(derniere)
            telecharge = derniere to installateur
            majEtat(EtatMiseAJour.Disponible(derniere))
            // Une vérification automatique ne repropose pas une version déjà proposée.
            if (manuelle || proposee != derniere) {
                proposee = derniere
                SwingUtilities.invokeLater { proposer(derniere, installateur) }
            }
        } catch (e: Exception) {
            // Sans réseau, une vérification automatique échoue en silence.
            if (manuelle) majEtat(EtatMiseAJour.Erreur("Serveur injoignable"))
            else if (etat == EtatMiseAJour.Verification) majEtat(EtatMiseAJour.Inconnu)
        } finally {
            enCours.set(false)
        }
    }

    /**
     * true si le bundle peut se remplacer lui-même : un vrai .app, hors
     * d'App Translocation, dans un dossier parent inscriptible.
     */
    private val remplacable: Boolean
        get() {
            val app = paquetMac ?: return false
            return app.name.endsWith(".app") &&
                !app.path.contains("/AppTranslocation/") &&
                app.parentFile?.canWrite() == true
        }

    private fun signalerDeplacement(version: String) {
        JOptionPane.showMessageDialog(
            null,
            "La version $version de Telranex est disponible (version actuelle : $versionInstallee).\n" +
                "Pour qu'elle s'installe toute seule, glissez Telranex dans le dossier Applications puis relancez-la.",
            "Mise à jour disponible",
            JOptionPane.INFORMATION_MESSAGE,
        )
    }

    private fun derniereVersion(): String? {
        val conn = URI("$SERVEUR/version.txt").toURL().openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        return try {
            conn.inputStream.bufferedReader().use { it.readText() }.trim()
                // Si le serveur renvoie autre chose qu'un numéro (une page d'erreur,
                // par exemple), on préfère ne rien faire plutôt que proposer l'inconnu.
                .takeIf { it.matches(Regex("[0-9.]+")) }
        } finally {
            conn.disconnect()
        }
    }

    private fun telecharger(version: String): File {
        // macOS : l'archive zip du bundle .app ; Windows : l'installateur .exe.
        val nom = if (mac) "Telranex-$version-mac.zip" else "Telranex-Installation-$version.exe"
        val cible = File(System.getProperty("java.io.tmpdir"), nom)
        // Déjà téléchargé lors d'une vérification précédente : on le réutilise.
        if (cible.isFile && cible.length() > 0) return cible
        // On écrit d'abord dans un fichier .part : un téléchargement interrompu
        // ne doit jamais passer pour un installateur complet.
        val partiel = File(cible.path + ".part")
        URI("$SERVEUR/$nom").toURL().openStream().use { reseau ->
            partiel.outputStream().use { sortie -> reseau.copyTo(sortie) }
        }
        check(partiel.renameTo(cible)) { "Impossible d'enregistrer ${cible.path}" }
        return cible
    }

    private fun proposer(version: String, installateur: File) {
        val reponse = JOptionPane.showConfirmDialog(
            null,
            "La version $version de Telranex est disponible (version actuelle : $versionInstallee).\n" +
                "Installer maintenant ? L'application va se fermer puis redémarrer toute seule.\n\n" +
                "Pensez à enregistrer le dossier en cours avant de continuer.",
            "Mise à jour disponible",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.INFORMATION_MESSAGE,
        )
        if (reponse != JOptionPane.YES_OPTION) return
        if (mac) installerMac(installateur) else installer(installateur)
    }

    /**
     * Windows : un script attend la fin de ce processus, lance l'installateur,
     * le supprime s'il a réussi, puis s'efface. L'application se ferme aussitôt.
     */
    private fun installer(installateur: File) {
        val moi = ProcessHandle.current().pid()
        val relais = File(System.getProperty("java.io.tmpdir"), "Telranex-maj.cmd")
        relais.writeText(
            """
            @echo off
            :attente
            tasklist /FI "PID eq $moi" | find "$moi" >nul && (timeout /t 1 /nobreak >nul & goto attente)
            start "" /wait "${installateur.absolutePath}"
            if not errorlevel 1 del "${installateur.absolutePath}"
            del "%~f0"
            """.trimIndent().replace("\n", "\r\n"),
        )
        ProcessBuilder("cmd", "/c", "start", "\"Mise a jour Telranex\"", "/min", relais.absolutePath).start()
        exitProcess(0)
    }

    /**
     * macOS : un script attend la fin de ce processus, extrait l'archive dans
     * un dossier neuf, met l'ancienne app de côté puis pose la nouvelle à sa
     * place (l'ancienne est remise si ce remplacement échoue), retire la
     * quarantaine et relance l'application. L'application se ferme aussitôt.
     */
    private fun installerMac(archive: File) {
        val app = paquetMac ?: return
        val relais = File(System.getProperty("java.io.tmpdir"), "Telranex-maj.sh")
        relais.writeText(
            """
            #!/bin/sh
            pid=${'$'}1; archive=${'$'}2; app=${'$'}3; ancienne="${'$'}app.ancienne"
            while kill -0 "${'$'}pid" 2>/dev/null; do sleep 1; done
            dossier=${'$'}(mktemp -d)
            if ditto -x -k "${'$'}archive" "${'$'}dossier" && [ -d "${'$'}dossier/Telranex.app" ]; then
                rm -rf "${'$'}ancienne"
                if mv "${'$'}app" "${'$'}ancienne"; then
                    if mv "${'$'}dossier/Telranex.app" "${'$'}app"; then
                        rm -rf "${'$'}ancienne"
                        rm -f "${'$'}archive"
                        xattr -dr com.apple.quarantine "${'$'}app" 2>/dev/null
                    else
                        mv "${'$'}ancienne" "${'$'}app"
                    fi
                fi
            fi
            rm -rf "${'$'}dossier"
            open "${'$'}app"
            rm -f "${'$'}0"
            """.trimIndent() + "\n",
        )
        ProcessBuilder(
            "/usr/bin/nohup", "/bin/sh", relais.absolutePath,
            ProcessHandle.current().pid().toString(),
            archive.absolutePath,
            app.absolutePath,
        ).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        exitProcess(0)
    }

    /** Intervalle entre deux vérifications automatiques (4 h). */
    private const val INTERVALLE_MS = 4L * 60 * 60 * 1000

    /** Positif si `a` est plus récente que `b`. Les versions se comparent
     *  nombre par nombre : "2.10" est bien plus récente que "2.9". */
    internal fun comparer(a: String, b: String): Int {
        val (x, y) = a.split('.').map { it.toIntOrNull() ?: 0 } to
            b.split('.').map { it.toIntOrNull() ?: 0 }
        return (0 until maxOf(x.size, y.size)).firstNotNullOfOrNull { i ->
            (x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })).takeIf { it != 0 }
        } ?: 0
    }
}
