/*
 * Tries up to three times to locate the site described by l, stores the result (or null) in
 * positions under that key, and always removes l from enCours afterwards.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.quaneza.telranex2.model.PositionSite

import kotlin.coroutines.cancellation.CancellationException

private suspend fun localiserPosition(
    localiser: suspend (String) -> PositionSite?,
    l: String,
    enCours: SnapshotStateList<String>,
) {
    try {
        var p: PositionSite? = null
        var essai = 0
        // Any non-cancellation failure just counts as an attempt; after three failures p stays
        // null and null is stored.
        while (essai < 3) {
            try {
                p = localiser(l)
                break
            } catch (e: CancellationException) {
                // Cancellation is rethrown, so a cancelled coroutine stops at once instead of
                // being retried.
                throw e
            } catch (_: Exception) {
                essai++
            }
        }
        positions[l] = p
    } finally {
        enCours.remove(l)
    }
}
