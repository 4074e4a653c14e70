// Stand-in for the maker's Gmail authorisation: a plain local
// authorisation kept in the settings file ("connecter" authorises, "oublier" revokes), and the
// PDF mail helper that sends through GmailApi into the local outbox.
package com.quaneza.atelierpresto

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.quaneza.atelierpresto.data.GmailApi
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.model.EnvoiCommande
import com.quaneza.atelierpresto.model.PieceJointe
import com.quaneza.atelierpresto.ui.mailSigneHtml
import com.quaneza.atelierpresto.ui.signatureMailTexte
import java.util.UUID
import java.util.concurrent.CancellationException

/** Statut d'autorisation Gmail, suivi par l'interface. */
object StatutGmail {
    var autorise by mutableStateOf(false)
        internal set
}

/** Autorisation Gmail de l'utilisateur connecté, mémorisée sur ce poste. */
/** Clé du jeton Gmail de [login] dans les réglages. */
internal fun cleJetonGmail(login: String?) = "gmail.jeton." + login.orEmpty()

class GmailAuth {
    private val cle get() = cleJetonGmail(Session.utilisateur?.login)

    private fun jetonEnregistre(): String? = loadSetting(cle)?.ifBlank { null }

    suspend fun estAutorise(): Boolean = (jetonEnregistre() != null).also { StatutGmail.autorise = it }

    /** L'autorisation est gardée d'un lancement à l'autre. */
    val connexionDurable: Boolean = true

    suspend fun connecter() {
        saveSetting(cle, UUID.randomUUID().toString())
        StatutGmail.autorise = true
    }

    val peutOublier: Boolean = true

    suspend fun oublier() {
        saveSetting(cle, "")
        StatutGmail.autorise = false
    }

    /** Jeton d'envoi ; [forcer] redemande l'autorisation. */
    suspend fun jeton(forcer: Boolean): String {
        if (forcer || jetonEnregistre() == null) connecter()
        return jetonEnregistre()!!
    }

    /**
     * Envoie un PDF en pièce jointe, signé par l'utilisateur connecté. [messageAuth] explique
     * l'autorisation demandée si elle manque ; le succès appelle [onSuccesFaire], l'échec
     * [onErreur], et [bancal] un envoi abandonné en route.
     */
    suspend fun envoyerPdf(
        destinataires: List<String>,
        copie: List<String>,
        objet: String,
        message: String,
        rendrePdf: () -> ByteArray,
        nomFichierPdf: String,
        messageAuth: String,
        onSuccesTitre: String,
        onSuccesDetail: String,
        onErreur: (String) -> Unit,
        bancal: () -> Unit,
        onSuccesFaire: () -> Unit,
    ) {
        try {
            if (!estAutorise()) connecter()
            val texte = message.replace("\r\n", "\n").trim()
            val html = texte.lines().joinToString("<br>") {
                it.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
            }
            val moi = Session.utilisateur
            GmailApi.envoyer(
                EnvoiCommande(0, destinataires, copie, objet, mailSigneHtml(html, moi),
                    texte + signatureMailTexte(moi), listOf(PieceJointe(nomFichierPdf, rendrePdf()))),
                this,
            )
            println("$onSuccesTitre : $onSuccesDetail")
            onSuccesFaire()
        } catch (e: CancellationException) {
            bancal()
            throw e
        } catch (e: Throwable) {
            onErreur(e.message ?: "Envoi impossible.")
        }
    }
}

@Composable
fun rememberGmailAuth(): GmailAuth = remember { GmailAuth() }
