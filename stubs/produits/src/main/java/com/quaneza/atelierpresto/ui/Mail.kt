// Stand-in for the maker's mail helpers: address check,
// the user's signature (HTML and text), and sending a shipping notice mail through GmailApi.
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.GmailAuth
import com.quaneza.atelierpresto.data.GmailApi
import com.quaneza.atelierpresto.model.EnvoiCommande
import com.quaneza.atelierpresto.model.Utilisateur
import com.quaneza.expexpress.MailExpExpress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private val FORME_EMAIL = Regex("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$")

/** true si [s] a la forme d'une adresse mail. */
fun emailValide(s: String): Boolean = FORME_EMAIL.matches(s.trim())

private fun nomSignature(u: Utilisateur?): String? = u?.let {
    listOf(it.prenom, it.nom).filter { p -> p.isNotBlank() }.joinToString(" ").ifBlank { it.login }
}

private fun html(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

/** Corps HTML complet : [corpsHtml] suivi de la signature de [u]. */
fun mailSigneHtml(corpsHtml: String, u: Utilisateur?): String = buildString {
    append("<html><body style=\"font-family:Arial,sans-serif;font-size:14px\">")
    append("<div>").append(corpsHtml).append("</div>")
    nomSignature(u)?.let { append("<br><div style=\"color:#555\">-- <br><b>").append(html(it)).append("</b></div>") }
    append("</body></html>")
}

/** Signature texte de [u], à ajouter à la fin du corps ; vide sans utilisateur. */
fun signatureMailTexte(u: Utilisateur?): String = nomSignature(u)?.let { "\n\n-- \n$it" }.orEmpty()

private val envois = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/** Envoie l'avis d'expédition [mail], signé par [utilisateur], sans bloquer l'appelant. */
fun envoyerMailExpExpress(mail: MailExpExpress, gmail: GmailAuth, utilisateur: Utilisateur) {
    val texte = mail.corps.replace("\r\n", "\n").trim()
    val envoi = EnvoiCommande(
        0, mail.destinataires.filter { it.isNotBlank() }, emptyList(), mail.objet,
        mailSigneHtml(texte.lines().joinToString("<br>") { html(it) }, utilisateur),
        texte + signatureMailTexte(utilisateur),
    )
    envois.launch {
        runCatching { GmailApi.envoyer(envoi, gmail) }
            .onFailure { System.err.println("Envoi du mail « ${mail.objet} » impossible : ${it.message}") }
    }
}
