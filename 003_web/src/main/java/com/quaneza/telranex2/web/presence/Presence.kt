/*
 * Keeps the presence state for this app instance: a random 32-hex-digit identity, the list of
 * connected clients, and the quote sheets opened here. suivre is the only writer of connectes. It
 * watches the current screen and the open sheets, reports them to the PresenceApi broker in a
 * loop, and stores the list that comes back. ouvrirDevis and fermerDevis change devisOuverts,
 * which restarts that loop. autresSurDevis reads the latest list. When the coroutine running
 * suivre ends, the list is cleared and a departure is sent.
 */
package com.quaneza.telranex2.web.presence

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import com.quaneza.telranex2.data.api.Connecte
import com.quaneza.telranex2.data.api.PresenceApi
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * État de présence : qui est connecté et où.
 */
object Presence {
    /** Identité de cette instance : distingue deux clients du même commercial. */
    private val instance = List(4) { Random.nextInt().toUInt().toString(16).padStart(8, '0') }
        .joinToString("")

    /** Intervalle de signalement hors fiche, en millisecondes. */
    private const val INTERVALLE_MS = 60_000L

    /** Intervalle de signalement sur une fiche ouverte. */
    private const val INTERVALLE_DEVIS_MS = 20_000L

    /** Nombre d'échecs consécutifs avant de vider l'affichage. */
    private const val ECHECS_MAX = 3

    /**
     * Compose state, so screens reading it recompose whenever suivre stores a new broker answer.
     */
    var connectes by mutableStateOf<List<Connecte>>(emptyList())
        private set

    /** Fiches de devis ouvertes par cette instance. */
    private val devisOuverts = mutableStateListOf<Long>()

    /** Ajoute [numero] aux fiches ouvertes signalées. */
    fun ouvrirDevis(numero: Long) {
        // Duplicates are kept; the snapshot in suivre reports each number once through distinct().
        devisOuverts += numero
    }

    /** Retire [numero] des fiches ouvertes signalées. */
    fun fermerDevis(numero: Long) {
        // Removes a single occurrence, so a number opened twice and closed once is still reported.
        devisOuverts -= numero
    }

    /** Vrai pour la ligne de cette instance elle-même (exclue de l'affichage). */
    fun estMoi(c: Connecte) = c.instance == instance

    /** Les autres instances tenant [numero] ouverte, cette instance exclue. */
    fun autresSurDevis(numero: Long) =
        connectes.filter { !estMoi(it) && numero in it.devis }

    /**
     * Signale la présence sur [config] tant que la coroutine appelante est
     * active.
     *
     * Les intervalles sont de 1 min, et de 20 s sur une fiche ouverte.
     *
     * Toute erreur du broker est avalée : une présence indisponible ne doit pas
     * casser l'application.
     */
    suspend fun suivre(
        config: ConfigPresence,
        login: String,
        nom: String,
        ecran: () -> String,
    ) {
        val api = PresenceApi(config.url, config.cle)
        // Shared across loop restarts, so a change of screen does not reset the failure count.
        var echecs = 0
        try {
            // Chaque changement d'écran ou de fiches ouvertes relance la boucle
            // de signalement.
            snapshotFlow { ecran() to devisOuverts.distinct() }.collectLatest { (e, devis) ->
                while (true) {
                    try {
                        connectes = api.signaler(Connecte(instance, login, nom, config.poste, e, devis))
                        echecs = 0
                    } catch (ex: CancellationException) {
                        // Cancellation must escape, or a restart by collectLatest would be counted
                        // as a broker failure.
                        throw ex
                    } catch (_: Exception) {
                        // Un raté isolé garde la liste ; seuls ECHECS_MAX échecs
                        // consécutifs la vident.
                        echecs++
                        if (echecs >= ECHECS_MAX) connectes = emptyList()
                    }
                    // For example, with sheet 42 open the next report comes after 20 s, and after
                    // 60 s once no sheet is open.
                    delay(if (devis.isEmpty()) INTERVALLE_MS else INTERVALLE_DEVIS_MS)
                }
            }
        } finally {
            // Runs on every exit, cancellation included, so screens never keep a stale list.
            connectes = emptyList()
            // Départ signalé sous [NonCancellable] pour survivre à l'annulation,
            // borné à 3 s.
            withContext(NonCancellable) {
                // Any error from partir is swallowed, and the wait is capped at 3 s.
                withTimeoutOrNull(3_000) { runCatching { api.partir(instance) } }
            }
        }
    }
}

/**
 * Retire [numero] des fiches ouvertes quand le bandeau quitte la composition.
 */
@Composable
fun BandeauDevisOuvert(numero: Long) {
    // Keyed on numero: if the number changes, the previous one is removed before the new effect
    // starts.
    DisposableEffect(numero) {
        onDispose { Presence.fermerDevis(numero) }
    }
}
