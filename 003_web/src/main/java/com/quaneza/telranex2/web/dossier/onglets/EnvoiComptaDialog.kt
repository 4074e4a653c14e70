/*
 * Shows a modal dialog that emails the quote's detail PDF from the user's Gmail account.
 * Recipients, copy, subject and message are prefilled from the Devis and stay editable. All form
 * values live in Compose state inside EnvoiComptaDialog. Envoyer merges the address tokens with
 * any half-typed entry, validates them, then launches envoyerPdf on the composable's coroutine
 * scope. While enCours is true the dialog can't be dismissed and its buttons are disabled; the
 * onErreur and bancal callbacks set it back to false. nomPdfCompta gives one file name, shared by
 * the attachment, the preview chip and the success summary.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.quaneza.atelierpresto.rememberGmailAuth
import com.quaneza.atelierpresto.ui.ChampAdresses
import com.quaneza.atelierpresto.ui.emailValide
import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.components.VChamp
import com.quaneza.telranex2.web.components.formatMonetaire
import com.quaneza.telranex2.web.theme.Pro

import kotlinx.coroutines.launch

/**
 * Envoi du détail du devis en PDF à la comptabilité, depuis le Gmail de l'utilisateur.
 *
 * Pré-remplissage (tout est éditable avant l'envoi) :
 *  • À : adresse de la comptabilité ([MAIL_COMPTA_DEFAUT])
 *  • Objet : « Devis N° <n> – indice <i> » + société
 *  • Message : client (société, site), N° de dossier et montant HT du devis
 *  • PJ : « Details_devis_<n>_indice_<i>.pdf » ([nomPdfCompta]), consultable via [onVoirPdf]
 */

/**
 * Adresse du service comptabilité — pré-remplie à l'ouverture de la popup,
 * modifiable avant l'envoi, comme n'importe quel destinataire.
 */
const val MAIL_COMPTA_DEFAUT = "compta@societe.example"

/** Nom du PDF joint au mail. */
internal fun nomPdfCompta(d: Devis): String {
    // A blank number becomes "nouveau", so a quote numbered "" at indice 2 yields
    // Details_devis_nouveau_indice_2.pdf rather than a name with an empty segment.
    val num = d.numero.ifBlank { "nouveau" }
    return "Details_devis_${num}_indice_${d.indice}.pdf"
}

/** Jetons + saisie en cours découpée, sans vides, dédoublonnés (insensible à la casse). */
private fun adresses(jetons: List<String>, saisie: String): List<String> =
    (jetons + saisie.split(',', ';', ' ', '\n'))
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinctBy { it.lowercase() }

@Composable
fun EnvoiComptaDialog(
    d: Devis,
    nonEnregistre: Boolean,
    onVoirPdf: () -> Unit,
    onEnvoye: (String) -> Unit,
    onFermer: () -> Unit,
) {
    // It is a remember key of envoyer, so a new instance rebuilds the send lambda.
    val gmail = rememberGmailAuth()
    // This scope is bound to the composable, so a send still running in it is cancelled when the
    // dialog leaves composition.
    val scope = rememberCoroutineScope()

    // Pré-remplissage : destinataire par défaut (comptabilité), objet = identité du
    // devis, message = client + montant HT du devis. Tout reste éditable.
    var destinataires by remember { mutableStateOf(listOf(MAIL_COMPTA_DEFAUT)) }
    // Holds text typed in the To field but not yet turned into a token; envoyer still reads it, so
    // an unconfirmed address is sent as well.
    var saisieDestinataire by remember { mutableStateOf("") }
    var copie by remember { mutableStateOf(emptyList<String>()) }
    var saisieCopie by remember { mutableStateOf("") }
    // The subject is computed once, because remember has no key, so recompositions keep the user's
    // edits. For example, numero 12, indice 3 and société " Dupont " give "Devis N° 12 – indice 3
    // – Dupont", while a blank société drops the suffix.
    var objet by remember {
        mutableStateOf(
            "Devis N° ${d.numero} – indice ${d.indice}" +
                d.societe.trim().takeIf { it.isNotBlank() }?.let { " – $it" }.orEmpty()
        )
    }
    var message by remember {
        // Société and site are trimmed and blank ones dropped before joining, so société "Dupont"
        // with an empty site gives " pour Dupont", and when both are empty there is no "pour"
        // clause at all.
        val client = listOf(d.societe, d.site)
            .map { it.trim() }.filter { it.isNotEmpty() }.joinToString(", ")
        mutableStateOf(buildString {
            append("Bonjour,\n\n")
            append(
                "Veuillez trouver ci-joint le détail du devis N° ${d.numero} (indice ${d.indice})" +
                    if (client.isNotEmpty()) " pour $client" else ""
            )
            append(".\n")
            // The dossier line is written only when a dossier number is set.
            if (d.numeroDossier.isNotBlank())
                append("Dossier N° ${d.numeroDossier}.\n")
            // The amount comes from totalRemise; the narrow no-break spaces (U+202F) from
            // formatMonetaire are turned into ordinary spaces for the plain-text body.
            append("Montant total HT : ${formatMonetaire(d.totalRemise).replace('\u202F', ' ')}.\n")
            append("\nCordialement,")
        })
    }
    // Becomes true on a validated send and stays true until onErreur or bancal clears it; it
    // disables both buttons and blocks dismissal.
    var enCours by remember { mutableStateOf(false) }
    // Holds the last validation or send error, shown in red under the attachment; editing either
    // address list clears it.
    var erreur by remember { mutableStateOf<String?>(null) }

    // The lambda is keyed on scope, gmail, d and onEnvoye only. The form fields are delegated
    // state, so each click reads their current values rather than the values present when the
    // lambda was built.
    val envoyer: () -> Unit = remember(scope, gmail, d, onEnvoye) {
        {
            val to = adresses(destinataires, saisieDestinataire)
            val cc = adresses(copie, saisieCopie)
            // Copy addresses are checked with the same rule as recipients; an empty copy list
            // passes.
            val invalides = (to + cc).filter { !emailValide(it) }
            when {
                // An empty To list is reported before any invalid address, so only one message
                // shows at a time.
                to.isEmpty() -> erreur = "Indiquez au moins un destinataire."
                invalides.isNotEmpty() -> erreur = "Adresse mail invalide : ${invalides.joinToString(", ")}"
                else -> {
                    // The flag is set before launching; the recomposition that follows disables
                    // Envoyer, so the UI offers no second send meanwhile.
                    enCours = true
                    erreur = null
                    scope.launch {
                        // The same name appears on the chip in the dialog and in the onEnvoye
                        // summary.
                        val nom = nomPdfCompta(d)
                        // The PDF is passed as a lambda, so rendering is left to envoyerPdf
                        // instead of happening here, and it uses d as displayed. onErreur stores
                        // the message and re-enables the form. onSuccesFaire reports a one-line
                        // summary of recipients and file name through onEnvoye.
                        gmail.envoyerPdf(
                            destinataires = to,
                            copie = cc,
                            objet = objet,
                            message = message,
                            rendrePdf = { DevisComptaPdf.build(d) },
                            nomFichierPdf = nom,
                            messageAuth = "Autorisez Application Exemple à envoyer le mail depuis votre compte "
                                + "(vous pourrez relire le mail avant l'envoi).",
                            onSuccesTitre = "Devis envoyé à la comptabilité",
                            onSuccesDetail = "Le détail du devis N° ${d.numero} (indice ${d.indice}) a été "
                                + "envoyé à ${to.joinToString(", ")} depuis votre Gmail "
                                + "(dossier « Envoyés » du compte expéditeur).",
                            onErreur = { msg -> enCours = false; erreur = msg },
                            bancal = { enCours = false },
                            onSuccesFaire = {
                                onEnvoye("✉ Détail du devis envoyé à ${to.joinToString(", ")} • $nom")
                            },
                        )

                    }
                }
            }
        }
    }
    // La fenêtre ne se ferme pas tant que l'envoi tourne.
    val fermer = remember(onFermer) { { if (!enCours) onFermer() } }
    // Largeur fixée par le contenu, pas par la plateforme.
    Dialog(
        onDismissRequest = fermer,
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val forme = RoundedCornerShape(16.dp)
        // The dialog is 55 % of the available width, clamped to 560–900 dp: 1200 dp gives 660 dp,
        // while 800 dp gives 440 dp, which is raised to 560 dp.
        Column(Modifier
            .layout { mesurable, contraintes ->
                val largeur = (contraintes.maxWidth * 0.55f).toInt()
                    .coerceIn(560.dp.roundToPx(), 900.dp.roundToPx())
                val p = mesurable.measure(contraintes.copy(minWidth = largeur, maxWidth = largeur))
                layout(p.width, p.height) { p.place(0, 0) }
            }
            .clip(forme)
            .background(Pro.surface)
            .border(1.dp, Pro.bordureForte, forme)
            .padding(20.dp)) {

            // ── En-tête ────
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)).background(Pro.primaireDoux),
                    contentAlignment = Alignment.Center) {
                    Icon(Icons.Outlined.AccountBalance, null, Modifier.size(18.dp), tint = Pro.primaire)
                }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("Envoi à la compta", fontSize = 16.sp,
                        color = Pro.texte, fontWeight = FontWeight.Bold)
                    Text("Devis N° ${d.numero} – indice ${d.indice} : détail du devis en PDF, "
                        + "depuis votre Gmail", fontSize = 12.sp, color = Pro.discret)
                }
                // The button calls onFermer directly but is disabled while enCours, which gives
                // the same guard as fermer.
                IconButton(onClick = onFermer, enabled = !enCours) {
                    Icon(Icons.Outlined.Close, "Fermer", tint = Pro.discret,
                        modifier = Modifier.size(18.dp))
                }
            }

            Spacer(Modifier.height(14.dp))
            // Each token change clears erreur so a stale validation message goes away once the
            // list is edited; typing in the pending field alone does not clear it.
            ChampAdresses("À", destinataires,
                onChange = { destinataires = it; erreur = null },
                saisie = saisieDestinataire, onSaisie = { saisieDestinataire = it },
                modifier = Modifier.fillMaxWidth(), "Adresse mail")
            Spacer(Modifier.height(10.dp))
            ChampAdresses("Copie (facultatif)", copie,
                onChange = { copie = it; erreur = null },
                saisie = saisieCopie, onSaisie = { saisieCopie = it },
                modifier = Modifier.fillMaxWidth(), "Adresse mail")
            Spacer(Modifier.height(10.dp))
            VChamp(objet, { objet = it }, modifier = Modifier.fillMaxWidth(), libelle = "Objet")
            Spacer(Modifier.height(10.dp))
            // The message field is multiline (7 lines) with a fixed height of 190 dp.
            VChamp(message, { message = it }, Modifier.fillMaxWidth().height(190.dp), 7,
                libelle = "Message")

            Spacer(Modifier.height(10.dp))
            // Pièce jointe du mail : relecture du PDF avant de l'envoyer.
            Row(Modifier
                .clip(RoundedCornerShape(10.dp)).background(Pro.surface3)
                .pointerHoverIcon(PointerIcon.Hand).clickable { onVoirPdf() }
                .padding(horizontal = 10.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.PictureAsPdf, null, Modifier.size(18.dp), tint = Pro.rouge.fort)
                Spacer(Modifier.width(6.dp))
                // The name is recomputed here so the chip matches the file envoyer attaches.
                Text(nomPdfCompta(d), fontSize = 12.5.sp, color = Pro.texte,
                    fontWeight = FontWeight.Medium)
                Spacer(Modifier.width(8.dp))
                Icon(Icons.Outlined.Visibility, "Voir le PDF", Modifier.size(16.dp), tint = Pro.discret)
            }
            // When nonEnregistre is true, the user is warned that the attachment reflects the
            // unsaved on-screen quote.
            if (nonEnregistre) {
                Spacer(Modifier.height(8.dp))
                Text("Le devis a des modifications non enregistrées : le PDF reprend le devis "
                    + "tel qu'il est à l'écran.", fontSize = 12.sp, color = Pro.ambre.fort)
            }

            // Renders only when a validation or send error is set.
            erreur?.let { msg ->
                Spacer(Modifier.height(8.dp))
                Text(msg, fontSize = 12.sp, color = Pro.rouge.fort)
            }

            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The spinner and hint show only during a send; the text mentions the Google
                // sign-in that may happen on first use.
                if (enCours) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = Pro.primaire, strokeWidth = 2.dp)
                    Text("Envoi en cours… (connexion Google au premier envoi)",
                        fontSize = 12.sp, color = Pro.discret)
                }
                // The weighted spacer pushes the two buttons to the right edge.
                Spacer(Modifier.weight(1f))
                // Annuler also calls onFermer directly and is disabled while enCours, like the
                // close icon.
                VBouton("Annuler", onFermer, couleur = Pro.texte2, actif = !enCours)
                VBouton("Envoyer", envoyer,
                    couleur = Pro.primaire, icone = Icons.AutoMirrored.Outlined.Send,
                    actif = !enCours, plein = true)
            }
        }
    }
}
