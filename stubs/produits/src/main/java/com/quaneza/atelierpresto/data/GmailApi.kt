// Stand-in for the maker's Gmail sending API: each mail
// is written, with its attachments, as an .eml file into the outbox ~/.telranex/outbox.
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.GmailAuth
import com.quaneza.atelierpresto.dossierLocal
import com.quaneza.atelierpresto.model.EnvoiCommande
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID

object GmailApi {
    /** Boîte d'envoi : un fichier .eml par mail envoyé. */
    fun boiteEnvoi(): File = File(dossierLocal(), "outbox")

    /** Envoie [envoi] avec l'autorisation [auth] ; rend le fichier .eml écrit. */
    suspend fun envoyer(envoi: EnvoiCommande, auth: GmailAuth): File {
        require(envoi.destinataires.any { it.isNotBlank() }) { "Aucun destinataire." }
        // L'autorisation est demandée si elle manque, comme avant un vrai envoi.
        auth.jeton(false)
        return withContext(Dispatchers.IO) {
            val dossier = boiteEnvoi().apply { mkdirs() }
            val horodatage = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS").format(ZonedDateTime.now())
            val nom = envoi.objet.replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_').take(60).ifEmpty { "mail" }
            File(dossier, "$horodatage-$nom.eml").apply { writeText(mime(envoi), Charsets.UTF_8) }
        }
    }

    private fun entete(s: String) = "=?UTF-8?B?" + Base64.getEncoder().encodeToString(s.toByteArray()) + "?="

    private fun base64(octets: ByteArray) = Base64.getMimeEncoder(76, "\r\n".toByteArray()).encodeToString(octets)

    /** Le mail au format MIME : texte et HTML en alternative, puis les pièces jointes. */
    private fun mime(e: EnvoiCommande): String {
        val mixte = "mixte-" + UUID.randomUUID()
        val alternative = "alt-" + UUID.randomUUID()
        // Expéditeur : l'utilisateur connecté, quand son identifiant est une adresse mail.
        val de = Session.utilisateur?.takeIf { '@' in it.login }?.let { u ->
            entete(listOf(u.prenom, u.nom).filter { it.isNotBlank() }.joinToString(" ").ifBlank { u.login }) + " <${u.login}>"
        }
        return buildString {
            fun l(s: String = "") = append(s).append("\r\n")
            if (de != null) l("From: $de")
            l("To: " + e.destinataires.filter { it.isNotBlank() }.joinToString(", "))
            if (e.copies.any { it.isNotBlank() }) l("Cc: " + e.copies.filter { it.isNotBlank() }.joinToString(", "))
            l("Subject: ${entete(e.objet)}")
            l("Date: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now()))
            l("MIME-Version: 1.0")
            l("Content-Type: multipart/mixed; boundary=\"$mixte\"")
            l()
            l("--$mixte")
            l("Content-Type: multipart/alternative; boundary=\"$alternative\"")
            l()
            l("--$alternative")
            l("Content-Type: text/plain; charset=UTF-8")
            l("Content-Transfer-Encoding: base64")
            l()
            l(base64(e.texte.toByteArray()))
            l("--$alternative")
            l("Content-Type: text/html; charset=UTF-8")
            l("Content-Transfer-Encoding: base64")
            l()
            l(base64(e.html.toByteArray()))
            l("--$alternative--")
            e.piecesJointes.forEach { p ->
                l("--$mixte")
                val type = if (p.nom.endsWith(".pdf", ignoreCase = true)) "application/pdf" else "application/octet-stream"
                l("Content-Type: $type; name=\"${entete(p.nom)}\"")
                l("Content-Disposition: attachment; filename=\"${entete(p.nom)}\"")
                l("Content-Transfer-Encoding: base64")
                l()
                l(base64(p.octets))
            }
            l("--$mixte--")
        }
    }
}
