/*
 * Holds one dossier's screen state in a single MutableStateFlow and changes it only through atomic
 * update calls. The FAB pointages window is a nullable field: null means closed. Otherwise it goes
 * from loading to available or error once the repository call in viewModelScope returns. Actions
 * run through executer, which sets the loading flag and then records a success message or an error
 * text.
 */
package com.quaneza.telranex2.presentation

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quaneza.telranex2.data.repository.DossierRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DossierViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
    /**
     * Read once at construction, so a missing "dossierId" argument makes checkNotNull throw before
     * any method runs.
     */
    private val dossierId: Long = checkNotNull(savedStateHandle["dossierId"])
    private val repo = App.get().repository

    private val _state = MutableStateFlow(DossierState())

    /** Ouvre la fenêtre des pointages FAB et charge ceux du dossier. */
    fun ouvrirPointagesFab() {
        // Set synchronously before the launch, so the window counts as open while loading and the
        // check below accepts the result.
        _state.update { it.copy(pointagesFab = FenetrePointagesFab.Chargement) }
        viewModelScope.launch {
            val fenetre = try {
                FenetrePointagesFab.Disponible(repo.pointagesFab(dossierId))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                FenetrePointagesFab.Erreur(e.message ?: "Erreur réseau")
            }
            // La fenêtre a pu être fermée pendant le chargement : on ne la met à jour
            // que si elle est toujours ouverte.
            _state.update {
                if (it.pointagesFab != null) it.copy(pointagesFab = fenetre) else it
            }
        }
    }

    /**
     * Any load still running for the window is then discarded by the non-null check in
     * ouvrirPointagesFab.
     */
    fun fermerPointagesFab() = _state.update { it.copy(pointagesFab = null) }

    /** Affiche un message à l'utilisateur. */
    fun afficherMessage(message: String) = _state.update { it.copy(message = message) }
    fun effacerMessage() = _state.update { it.copy(message = null, error = null) }

    // Lance l'action en signalant le chargement, puis affiche le message de succès ou l'erreur.
    private fun executer(succes: String? = null, action: suspend () -> Unit) = viewModelScope.launch {
        // A previous error is cleared at the start so it never outlives a new attempt.
        _state.update { it.copy(loading = true, error = null) }
        try {
            action()
            // With a null succes the current message is kept rather than erased.
            _state.update { it.copy(loading = false, message = succes ?: it.message) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.update { it.copy(loading = false, error = e.message ?: "Erreur") }
        }
    }
}
