/*
 * Loads the planning slots of one day, identified by day number j, and merges them into the week
 * state, keyed by j.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.runtime.MutableState

import com.quaneza.expexpress.data.dateIsoDepuisJours
import com.quaneza.telranex2.data.repository.DossierRepository
import com.quaneza.telranex2.model.CreneauPlanning

import kotlin.coroutines.cancellation.CancellationException

private suspend fun chargerSemaineJour(
    repo: DossierRepository,
    j: Long,
    semaine: MutableState<Map<Long, List<CreneauPlanning>>>,
) {
    val liste =
        try {
            // Dropping the dashes turns the ISO date into the compact year-month-day digits
            // planningJour expects.
            val aaaammdd = dateIsoDepuisJours(j).replace("-", "")
            repo.planningJour(aaaammdd)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // A failed load records an empty list, so that day appears with no slots rather than
            // staying unloaded.
            emptyList()
        }
    // Assigning a new map triggers recomposition; an existing entry for j is replaced.
    semaine.value = semaine.value + (j to liste)
}
