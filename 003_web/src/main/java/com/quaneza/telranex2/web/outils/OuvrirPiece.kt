/*
 * Fetches a file's bytes through the view model and passes them to ouvrirFichier, showing progress
 * and errors in message.
 */
package com.quaneza.telranex2.web.outils

import androidx.compose.runtime.MutableState

import com.quaneza.telranex2.data.api.FichierThor
import com.quaneza.telranex2.presentation.OutilsViewModel

internal suspend fun ouvrirPiece(
    message: MutableState<String?>,
    vm: OutilsViewModel,
    p: FichierThor,
    ouvrirFichier: (ByteArray, String, String) -> Unit,
) {
    // This progress text stays visible until the fetch succeeds or fails.
    message.value = "Ouverture de ${p.nom}…"
    runCatching { vm.contenu(p.id) }
        .onSuccess {
            // ouvrirFichier est appelé hors du runCatching : ses erreurs ne deviennent pas un message.
            it?.let { octets -> ouvrirFichier(octets, p.nom, p.contentType) }
            // Cleared even when contenu returns null, in which case no file is opened.
            message.value = null
        }
        .onFailure { message.value = it.message ?: "Ouverture impossible" }
}
