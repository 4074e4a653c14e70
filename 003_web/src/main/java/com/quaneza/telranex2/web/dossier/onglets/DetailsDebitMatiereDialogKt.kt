/*
 * Prints a preview PDF through the supplied imprimer function and turns any failure into a user
 * message.
 */
package com.quaneza.telranex2.web.dossier.onglets

import java.util.concurrent.CancellationException

/** Imprime le PDF de l'aperçu ; un échec est signalé par [onMessage]. */
private suspend fun imprimerApercu(
    imprimer: suspend (ByteArray, String) -> Unit,
    p: ByteArray, nomFichier: String, onMessage: (String) -> Unit,
) {
    try {
        imprimer(p, nomFichier)
    } catch (e: CancellationException) {
        // Cancellation passes through, and only other exceptions become a message.
        throw e
    } catch (e: Exception) {
        onMessage("Impression impossible : ${e.message}")
    }
}
