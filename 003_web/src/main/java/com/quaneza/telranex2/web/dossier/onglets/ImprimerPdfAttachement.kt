/*
 * Runs a caller-supplied print action on PDF bytes and turns any ordinary failure into a user
 * message instead of letting it propagate.
 */
package com.quaneza.telranex2.web.dossier.onglets

import java.util.concurrent.CancellationException

/** Imprime les octets PDF via le [imprimer] fourni. Les erreurs sont rapportées dans
 *  [onMessage] ; une [CancellationException] remonte pour la coroutine. */
internal suspend fun imprimerPdf(
    imprimer: suspend (ByteArray, String) -> Unit,
    pdf: ByteArray,
    nomFichier: String,
    onMessage: (String) -> Unit,
) {
    try {
        imprimer(pdf, nomFichier)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        onMessage("Impression impossible : ${e.message}")
    }
}
