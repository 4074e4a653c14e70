package com.quaneza.telranex2

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import kotlin.concurrent.thread
import kotlin.io.readText
import kotlin.io.use
import kotlin.io.writeText

/**
 * Une seule copie de Telranex doit tourner à la fois.
 *
 * Le verrou est un FileLock exclusif sur un fichier dans ~/.telranex. Il
 * meurt avec le processus.
 *
 * Si une autre copie tient déjà le verrou, on lui envoie une demande
 * d'activation par la boucle locale et cette copie-ci ne s'ouvre pas.
 */
object InstanceUnique {

    private val dossier = File(System.getProperty("user.home"), ".telranex")
    private val fichierPort = File(dossier, "instance.port")
    private const val MESSAGE = "ACTIVER"

    // Gardés en vie tout le temps de l'exécution : fermer le canal libère le verrou.
    private var canal: FileChannel? = null
    private var verrou: FileLock? = null

    /** Compteur incrémenté à chaque demande d'activation reçue par l'écouteur. */
    var demandesActivation by mutableIntStateOf(0)
        private set

    /**
     * true si cette copie est la seule → Telranex s'ouvre.
     * false si une autre copie est déjà là → on cède la place.
     *
     * Si le verrou ne peut pas être pris à cause d'une erreur, on ouvre quand même.
     */
    fun acquerir(): Boolean {
        try {
            dossier.mkdirs()
            val c = RandomAccessFile(File(dossier, "instance.lock"), "rw").channel
            // tryLock rend null si un autre processus tient le verrou ; déjà tenu par ce processus,
            // il lève OverlappingFileLockException, qui compte de même. Toute autre erreur : on ouvre.
            val lock = try { c.tryLock() } catch (_: OverlappingFileLockException) { null }
                catch (_: Exception) { c.close(); return true }
                ?: run {
                    c.close()
                    activerInstanceExistante()
                    return false
                }
            canal = c
            verrou = lock
            ecouter()
        } catch (_: Exception) {
            // Verrouillage impossible : on ouvre quand même.
        }
        return true
    }

    private fun ecouter() {
        // Port éphémère sur l'interface boucle locale, noté dans ~/.telranex
        // pour qu'une copie lancée ensuite puisse le lire.
        val serveur = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        fichierPort.writeText(serveur.localPort.toString())
        thread(isDaemon = true, name = "instance-unique") {
            while (true) {
                try {
                    serveur.accept().use { s ->
                        s.soTimeout = 2000
                        if (s.getInputStream().bufferedReader().readLine() == MESSAGE) {
                            demandesActivation++
                        }
                    }
                } catch (_: Exception) {
                    // Client trop lent ou connexion rompue : on attend le suivant.
                }
            }
        }
    }

    private fun activerInstanceExistante() {
        try {
            val port = fichierPort.readText().trim().toInt()
            Socket(InetAddress.getLoopbackAddress(), port).use { s ->
                s.getOutputStream().write("$MESSAGE\n".toByteArray())
                s.getOutputStream().flush()
            }
        } catch (_: Exception) {
            // Instance injoignable : on se contente de céder la place.
        }
    }
}
