/*
 * Loads a filtered list of dossiers and per-state counters from the repository into one observable
 * state, reloading on criteria edits, on reset and silently in the background. Every load goes
 * through chargerMaintenant, and the shared job field holds the current load so that a new request
 * cancels the previous one.
 */
package com.quaneza.telranex2.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quaneza.telranex2.data.repository.DossierRepository
import com.quaneza.telranex2.model.CriteresDossiers
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Intervalle d'actualisation de la liste : 2 min. */
const val INTERVALLE_ACTUALISATION_MS = 2L * 60_000L

@OptIn(ExperimentalTime::class)
class DossierListViewModel(
    private val repo: DossierRepository
) : ViewModel() {

    private val _state = MutableStateFlow(DossierListState())
    val state: StateFlow<DossierListState> = _state.asStateFlow()

    /**
     * Only one load runs at a time through this handle, and the refresh loop skips while it is
     * active.
     */
    private var job: Job? = null

    init {
        charger()
        // Actualisation silencieuse dès que les données ont au moins deux minutes
        viewModelScope.launch {
            while (true) {
                // The loop checks every 10 s, so a refresh starts 120 to 130 s after the last
                // success; nothing starts before a first success, since derniereActualisation
                // stays null until then.
                delay(10_000)
                val s = _state.value
                val derniereActualisation = s.derniereActualisation
                if (
                    derniereActualisation != null &&
                    maintenant() - derniereActualisation >= INTERVALLE_ACTUALISATION_MS &&
                    job?.isActive != true &&
                    !s.chargement
                ) {
                    job = viewModelScope.launch { chargerMaintenant(silencieux = true) }
                }
            }
        }
    }

    fun modifierCriteres(t: (CriteresDossiers) -> CriteresDossiers) {
        _state.update { it.copy(criteres = t(it.criteres)) }
        // Each edit cancels the pending wait, so quick successive edits trigger one load with the
        // latest criteria.
        job?.cancel()
        job = viewModelScope.launch {
            delay(700)
            chargerMaintenant()
        }
    }

    fun raz() {
        _state.update { it.copy(criteres = CriteresDossiers()) }
        charger()
    }

    fun charger() {
        job?.cancel()
        job = viewModelScope.launch { chargerMaintenant() }
    }

    internal suspend fun chargerMaintenant(silencieux: Boolean = false) {
        _state.update {
            it.copy(
                chargement = true,
                erreur = if (silencieux) it.erreur else null
            )
        }
        try {
            // Counters load in parallel with the list; a counter failure gives null and keeps the
            // old counters, while a list failure cancels the counter request and reaches the outer
            // catch.
            val (liste, compteurs) = coroutineScope {
                val compteursDemande = async {
                    try {
                        repo.compteursEtats()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                }
                val liste = repo.dossiers(_state.value.criteres)
                liste to compteursDemande.await()
            }
            _state.update {
                it.copy(
                    chargement = false,
                    dossiers = liste,
                    erreur = null,
                    derniereActualisation = maintenant(),
                    echecActualisationAuto = null,
                    compteursEtats = compteurs ?: it.compteursEtats
                )
            }
        } catch (e: CancellationException) {
            // Clears the loading flag, then rethrows so cancellation still propagates.
            _state.update { it.copy(chargement = false) }
            throw e
        } catch (e: Exception) {
            val message = e.message ?: "Erreur réseau"
            _state.update {
                // A failed silent refresh keeps the shown dossiers and reports the error only as
                // echecActualisationAuto.
                if (silencieux && it.dossiers.isNotEmpty()) {
                    it.copy(chargement = false, echecActualisationAuto = message)
                } else {
                    it.copy(chargement = false, erreur = message)
                }
            }
        }
    }

    private fun maintenant(): Long = Clock.System.now().toEpochMilliseconds()
}
