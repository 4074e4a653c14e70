/*
 * Waits the given delay, then searches with the criteria and stores the results or an error
 * message in the screen state, keeping recherche true only during the call.
 */
package com.quaneza.telranex2.presentation

import com.quaneza.telranex2.model.CriteresDevis
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun DevisListViewModel.rechercherApresAttente(
    attente: Long,
    c: CriteresDevis
) {
    delay(attente)
    _state.update { it.copy(recherche = true, erreur = null) }
    try {
        val r = chercher(c)
        _state.update { it.copy(recherche = false, resultats = r) }
    } catch (e: CancellationException) {
        // Rethrown so a cancelled search stops quietly instead of being reported as an error.
        _state.update { it.copy(recherche = false) }
        throw e
    } catch (e: Exception) {
        _state.update { it.copy(recherche = false, erreur = e.message ?: "Erreur réseau") }
    }
}
