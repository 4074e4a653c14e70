/*
 * Loads a control's attachments through the view model into shared state, and turns any failure
 * into a message.
 */
package com.quaneza.telranex2.web.outils

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

import com.quaneza.telranex2.data.api.ControleThor
import com.quaneza.telranex2.data.api.FichierThor
import com.quaneza.telranex2.presentation.OutilsViewModel

internal suspend fun chargerPiecesJointes(
    message: MutableState<String?>,
    vm: OutilsViewModel,
    c: ControleThor,
    pieces: MutableState<List<FichierThor>?>,
) {
    // Clearing first removes an earlier error while the load runs.
    message.value = null
    runCatching { vm.piecesJointes(c.id) }
        .onSuccess { pieces.value = it }
        .onFailure {
            if (it is CancellationException) throw it
            message.value = it.message
            // Resetting to null drops attachments left over from an earlier load.
            pieces.value = null
        }
}
