/*
 * Turns each string emitted by a flow into a message stored in a shared Compose state.
 */
package com.quaneza.telranex2.web

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Écho d'un clic du menu : affiche dans la zone-message que le module correspondant est à venir.
 */
internal class MessageModuleCollector(
    private val messageModuleDelegate: MutableState<String?>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Each value replaces the previous message, so "Rex Fluide" gives "Rex Fluide : à venir."
        messageModuleDelegate.value = "$value : à venir."
    }
}
