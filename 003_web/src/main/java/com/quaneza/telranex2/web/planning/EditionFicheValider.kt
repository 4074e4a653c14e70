/*
 * Saves a planning change, runs onEnregistre only on success, otherwise stores a message in
 * erreur, and always clears the busy flag.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.runtime.MutableState

import com.quaneza.telranex2.model.ModificationPlanning

import kotlin.coroutines.cancellation.CancellationException

private suspend fun editionFicheValider(
    enregistrer: suspend (ModificationPlanning) -> Unit,
    m: ModificationPlanning,
    onEnregistre: () -> Unit,
    erreur: MutableState<String?>,
    enCours: MutableState<Boolean>,
) {
    try {
        enregistrer(m)
        // Skipped when enregistrer throws, so the dialog stays open with the error.
        onEnregistre()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Exceptions without a message fall back to a generic network error text.
        erreur.value = e.message ?: "erreur réseau"
    } finally {
        // Runs on success, failure and cancellation alike, so the busy state never sticks.
        enCours.value = false
    }
}
