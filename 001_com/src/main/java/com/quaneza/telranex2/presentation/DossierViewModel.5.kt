/*
 * Holds the state of one dossier screen, identified by the saved-state entry "id", in a single
 * MutableStateFlow of DossierState. The journal and ccpu loads each track their own Chargement
 * status and run in viewModelScope. Once the journal loads, the first event's detail is fetched
 * unless one is already shown. Event details are cached in memory, so selecting an event again
 * does not query the repository.
 */
package com.quaneza.telranex2.presentation

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quaneza.telranex2.data.repository.DossierRepository
import com.quaneza.telranex2.model.DetailEvenement
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DossierViewModel(
    savedStateHandle: SavedStateHandle,
    private val repo: DossierRepository
) : ViewModel() {

    private val _state = MutableStateFlow(DossierState())

    /**
     * Read once at construction; a missing entry throws IllegalStateException, so the ViewModel
     * cannot be built without an id.
     */
    val dossierId: Long =
        savedStateHandle.get<Long>("id") ?: error("Identifiant de dossier introuvable")

    // Event details already fetched, keyed by event id.
    private val detailsJournal = mutableMapOf<Long, DetailEvenement>()

    fun chargerJournal() {
        // EnCours is set before launching, so a call made while loading returns here and only one
        // journal request runs at a time.
        if (_state.value.chargementJournal == Chargement.EnCours) return
        _state.update {
            it.copy(chargementJournal = Chargement.EnCours)
        }
        viewModelScope.launch {
            try {
                val evenements = repo.journal(dossierId)
                _state.update {
                    it.copy(
                        journal = evenements,
                        chargementJournal = Chargement.Charge,
                        webservicesManquants = repo.webservicesManquants()
                    )
                }
                // Keeps an event the user already opened rather than replacing it with the first
                // one; an empty journal opens nothing.
                if (_state.value.detailJournal == null) {
                    evenements.firstOrNull()?.let { afficherEvenement(it.id) }
                }
            } catch (e: CancellationException) {
                // Cancellation of viewModelScope is rethrown so it is not reported as a network
                // error.
                throw e
            } catch (e: Exception) {
                _state.update {
                    it.copy(chargementJournal = Chargement.Erreur(e.message ?: "Erreur réseau"))
                }
            }
        }
    }

    fun afficherEvenement(idEvenement: Long) {
        val cache = detailsJournal[idEvenement]
        if (cache != null) {
            _state.update {
                it.copy(detailJournal = DetailJournal.Disponible(idEvenement, cache))
            }
            return
        }
        _state.update {
            it.copy(detailJournal = DetailJournal.Chargement(idEvenement))
        }
        viewModelScope.launch {
            val resultat = try {
                val detail = repo.detailEvenement(idEvenement)
                // Only successful lookups are cached, so a missing event or a failure is retried
                // on the next selection.
                if (detail != null) {
                    detailsJournal[idEvenement] = detail
                    DetailJournal.Disponible(idEvenement, detail)
                } else {
                    DetailJournal.Erreur(idEvenement, "Événement introuvable")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                DetailJournal.Erreur(idEvenement, e.message ?: "Erreur réseau")
            }
            // Only apply the result if the user has not switched to another event meanwhile.
            _state.update {
                // Example: select event 5, then 7 before 5 returns; the state holds Chargement(7),
                // so the result for 5 is dropped, though its detail stays cached.
                if (it.detailJournal?.idEvenement == idEvenement) {
                    it.copy(detailJournal = resultat)
                } else it
            }
        }
    }

    fun chargerCcpu() {
        // This uses the same single-request guard as the journal load, with its own status, so
        // both loads can run together.
        if (_state.value.chargementCcpu == Chargement.EnCours) return
        _state.update {
            it.copy(chargementCcpu = Chargement.EnCours)
        }
        viewModelScope.launch {
            try {
                val ccpu = repo.ccpu(dossierId)
                _state.update {
                    it.copy(
                        ccpu = ccpu,
                        chargementCcpu = Chargement.Charge,
                        webservicesManquants = repo.webservicesManquants()
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update {
                    it.copy(chargementCcpu = Chargement.Erreur(e.message ?: "Erreur réseau"))
                }
            }
        }
    }

}
