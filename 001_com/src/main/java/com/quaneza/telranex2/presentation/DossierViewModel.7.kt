/*
 * Holds the screen state of one dossier in a single StateFlow and changes it only through
 * immutable copies. The loading functions mark a status, fetch from the repository in
 * viewModelScope, then write either the result or an error message. The mutation functions apply
 * caller transforms and set modifie. The selected bilan is tracked by its numeroReinjection, which
 * ties selection, editing and deletion together.
 */
package com.quaneza.telranex2.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quaneza.telranex2.data.repository.DossierRepository
import com.quaneza.telranex2.model.BilanIntervention
import com.quaneza.telranex2.model.DemandeInfos
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class DossierViewModel(
    private val repo: DossierRepository,
    private val dossierId: Long
) : ViewModel() {

    private val _state = MutableStateFlow(DossierState())
    val state: StateFlow<DossierState> = _state.asStateFlow()

    // --- Bilans d'intervention ---

    fun chargerBilans() {
        // A call made while a load is running returns early, so only one fetch runs at a time; a
        // finished or failed load can be started again.
        if (_state.value.chargementBilans == Chargement.EnCours) return
        _state.update { it.copy(chargementBilans = Chargement.EnCours) }
        viewModelScope.launch {
            try {
                val bilans = repo.bilans(dossierId).sortedBy { it.numeroReinjection }
                _state.update { s ->
                    // Garde la sélection si elle existe encore, sinon le premier bilan
                    val selection = if (bilans.any { it.numeroReinjection == s.bilanSelectionne })
                        // Example: with bilans numbered 1, 2 and 3, a selection of 2 stays 2, a
                        // selection of 5 becomes 1, and an empty list gives 0.
                        s.bilanSelectionne
                    else
                        bilans.firstOrNull()?.numeroReinjection ?: 0
                    s.copy(
                        bilans = bilans,
                        bilanSelectionne = selection,
                        chargementBilans = Chargement.Charge,
                        webservicesManquants = repo.webservicesManquants()
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that clearing the ViewModel stops the coroutine
                // instead of being recorded as an error.
                throw e
            } catch (e: Exception) {
                _state.update {
                    it.copy(chargementBilans = Chargement.Erreur(e.message ?: "Erreur réseau"))
                }
            }
        }
    }

    /**
     * Charge la note de calcul R0 : disponible, absente ou en erreur.
     */
    fun chargerNoteDeCalculR0() {
        if (_state.value.noteDeCalculR0 == NoteDeCalcul.Chargement) return
        _state.update { it.copy(noteDeCalculR0 = NoteDeCalcul.Chargement) }
        viewModelScope.launch {
            val note = try {
                // A null result from the repository becomes Absente, which is kept distinct from a
                // failure, which becomes Erreur.
                repo.noteDeCalculR0(dossierId)?.let { NoteDeCalcul.Disponible(it) }
                    ?: NoteDeCalcul.Absente
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                NoteDeCalcul.Erreur(e.message ?: "Erreur réseau")
            }
            // The single write after the try replaces Chargement for every outcome, so the guard
            // above never stays blocked.
            _state.update { it.copy(noteDeCalculR0 = note) }
        }
    }

    // --- Mutations de demandeInfos ---

    fun modifierDemandeInfos(transform: (DemandeInfos) -> DemandeInfos) {
        // The transform runs inside update, which may call it again if the state changed
        // meanwhile, so it should have no side effects.
        _state.update { s ->
            s.copy(demandeInfos = transform(s.demandeInfos), modifie = true)
        }
    }

    fun selectionnerBilan(numero: Int) {
        _state.update { it.copy(bilanSelectionne = numero) }
    }

    // --- Mutations de l'entité sélectionnée ---

    /** Met à jour le bilan sélectionné. */
    fun modifierBilan(transform: (BilanIntervention) -> BilanIntervention) {
        _state.update { s ->
            val selection = s.bilanSelectionne
            s.copy(
                bilans = s.bilans.map {
                    // Only the bilan whose number equals the selection is transformed; if none
                    // matches, the list is unchanged but modifie is still set to true.
                    if (it.numeroReinjection == selection) transform(it) else it
                },
                modifie = true
            )
        }
    }

    // --- Suppression ---

    fun supprimerBilanSelectionne(): Job = executer("Bilan supprimé") {
        // The number is read when this block runs, and the local list is pruned only after the
        // repository deletion returns. The selection then falls back to the first remaining bilan,
        // or to 0 when none remain.
        val numero = _state.value.bilanSelectionne
        repo.supprimerBilan(dossierId, numero)
        _state.update { s ->
            val restants = s.bilans.filterNot { it.numeroReinjection == numero }
            s.copy(
                bilans = restants,
                bilanSelectionne = restants.firstOrNull()?.numeroReinjection ?: 0
            )
        }
    }
}
