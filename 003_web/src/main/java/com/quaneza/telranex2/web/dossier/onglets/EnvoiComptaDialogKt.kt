/*
 * Mails the quote's accounting detail as a PDF attachment, reading the subject and body from
 * dialog states; success goes to onEnvoye, failure goes to erreur, and enCours is cleared on every
 * exit.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.GmailAuth
import com.quaneza.atelierpresto.model.PieceJointe
import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.web.components.envoyerMailTelranex
import java.util.concurrent.CancellationException

/**
 * Envoie par mail le détail comptable du devis en PDF joint ; l'indicateur
 * d'envoi en cours est toujours remis à faux.
 */
private suspend fun envoyerCompta(
    gmail: GmailAuth, dest: List<String>, cc: List<String>, d: Devis,
    onEnvoye: (String) -> Unit,
    objet: MutableState<String>, message: MutableState<String>,
    erreur: MutableState<String>, enCours: MutableState<Boolean>,
) {
    try {
        // The subject is trimmed but the body is sent as typed, and the PDF is built before the
        // send starts.
        envoyerMailTelranex(
            gmail, dest, objet.value.trim(), message.value, cc,
            listOf(PieceJointe(nomPdfCompta(d), DevisComptaPdf.build(d))),
        )
        // This line is reached only after the send returns, so the success text never follows a
        // failure.
        onEnvoye("Détail du devis N° ${d.numero} envoyé à ${dest.joinToString(", ")}")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Catching Throwable turns errors as well as exceptions into the displayed message.
        erreur.value = "Envoi impossible : ${e.message ?: "erreur réseau"}"
    } finally {
        enCours.value = false
    }
}
