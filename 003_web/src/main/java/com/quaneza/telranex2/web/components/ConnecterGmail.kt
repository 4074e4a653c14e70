/*
 * Runs Gmail consent through auth.jeton(true), hides the proposal on success, stores the error
 * message on failure, and always clears the in-progress flag.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.GmailAuth
import java.util.concurrent.CancellationException

/** Lance l'écran de consentement Gmail puis, en cas de succès, ferme la proposition ;
 *  en cas d'échec, renseigne l'erreur. */
suspend fun connecterGmail(
    auth: GmailAuth,
    proposer: MutableState<Boolean>,
    erreur: MutableState<String?>,
    enCours: MutableState<Boolean>,
) {
    try {
        auth.jeton(true)
        proposer.value = false
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than shown as an error; finally still clears enCours.
        throw e
    } catch (e: Throwable) {
        erreur.value = e.message ?: "Connexion Gmail impossible."
    } finally {
        enCours.value = false
    }
}
