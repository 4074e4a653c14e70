/*
 * Lets a web user link a Gmail account, shows whether it is linked, and sends signed mail through
 * it. `envoyerMailTelranex` builds an HTML body and a plain-text body from one text, adds the
 * signature of `Session.utilisateur`, and hands both to `GmailApi.envoyer`. `PropositionGmail`
 * shows a one-time dialog offering to connect. `SectionGmail` shows the settings block, whose
 * status pill follows `StatutGmail.autorise`. Both UIs drive `GmailAuth` through coroutine
 * launches that flip a shared pair of busy and error states, which `AttenteOuErreur` renders; the
 * top-level `connexionProposee` set is shared by every dialog instance for the whole session.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaneza.atelierpresto.GmailAuth
import com.quaneza.atelierpresto.StatutGmail
import com.quaneza.atelierpresto.data.GmailApi
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.model.EnvoiCommande
import com.quaneza.atelierpresto.model.PieceJointe
import com.quaneza.atelierpresto.rememberGmailAuth
import com.quaneza.atelierpresto.ui.mailSigneHtml
import com.quaneza.atelierpresto.ui.signatureMailTexte
import com.quaneza.telranex2.web.theme.Pro

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import java.util.concurrent.CancellationException

/**
 * Connexion Gmail web :
 *  - [PropositionGmail] : invite "Connecter votre Gmail" affichée une fois par utilisateur.
 *  - [SectionGmail] : statut de la messagerie avec "Connecter Gmail" / "Déconnecter Gmail".
 */

/** Logins déjà sollicités pendant cette session : la proposition n'est montrée qu'une fois par utilisateur. */
private val connexionProposee = mutableSetOf<String>()

/**
 * Envoie un mail via Gmail, signé avec la signature de l'utilisateur connecté
 * (version HTML et version texte).
 */
suspend fun envoyerMailTelranex(
    gmail: GmailAuth,
    destinataires: List<String>,
    objet: String,
    texte: String,
    copies: List<String> = emptyList(),
    piecesJointes: List<PieceJointe> = emptyList(),
) {
    // Fails with IllegalArgumentException when the list is empty or every entry is blank, for
    // example ["", " "]. Blank entries alongside a real address are dropped further down.
    require(destinataires.any { it.isNotBlank() }) { "Aucun destinataire." }
    // Le corps est échappé avant d'être placé dans le HTML.
    val propre = texte.replace("\r\n", "\n").trim()
    // Lines are joined with <br>, so "Bonjour\r\nMerci" becomes "Bonjour<br>Merci". The text part
    // keeps the real newlines in `propre`.
    val htmlCorps = propre.lines().joinToString("<br>") {
        // `&` is replaced first so the entities produced by the later replacements are not escaped
        // a second time. For example, "a<b & c" becomes "a&lt;b &amp; c".
        it.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }
    // May be null. It is passed as is to both signature builders.
    val moi = Session.utilisateur
    // The same cleaned text feeds both parts: the escaped HTML version goes into the signed HTML,
    // and `propre` plus the text signature forms the plain-text alternative. Blank addresses are
    // filtered from both the recipient list and the copy list.
    GmailApi.envoyer(
        EnvoiCommande(
            0,
            destinataires.filter { it.isNotBlank() },
            copies.filter { it.isNotBlank() },
            objet,
            mailSigneHtml(htmlCorps, moi),
            propre + signatureMailTexte(moi),
            piecesJointes,
        ),
        gmail,
    )
}

/** Petite carte proposant de connecter Gmail à la première ouverture (web uniquement). */
@Composable
fun PropositionGmail() {
    // Obtained before the login check, so the auth object exists even when the function returns
    // early.
    val gmail = rememberGmailAuth()
    // With no logged-in user the composable renders nothing and never checks Gmail.
    val login = Session.utilisateur?.login ?: return
    val ouvert = remember { mutableStateOf(false) }

    // Proposée seulement si Gmail n'est pas autorisé, que la connexion est durable,
    // et une seule fois par utilisateur.
    LaunchedEffect(login) {
        // Any failure of the check counts as "not authorised", so an error can still lead to the
        // dialog being offered.
        val autorise = runCatching { gmail.estAutorise() }.getOrDefault(false)
        // Because of the short-circuit order, `add` only runs when Gmail is unauthorised and the
        // connection is durable. `add` returns false for a login already in the set, so the same
        // user sees the dialog at most once per session, even across recompositions or other
        // screens.
        if (!autorise && gmail.connexionDurable && connexionProposee.add(login)) ouvert.value = true
    }
    // Everything below exists only while the dialog is open.
    if (!ouvert.value) return

    val scope = rememberCoroutineScope()
    val encours = remember { mutableStateOf(false) }
    val erreur = remember { mutableStateOf<String?>(null) }
    // Tapping outside, or pressing Back, only closes the dialog when no connection attempt is
    // running.
    AlertDialog(
        onDismissRequest = { if (!encours.value) ouvert.value = false },
        confirmButton = {
            TextButton(
                enabled = !encours.value,
                onClick = {
                    encours.value = true
                    erreur.value = null
                    scope.launch {
                        // Only a successful `connecter()` closes the dialog. On failure the dialog
                        // stays open with the message shown.
                        try {
                            gmail.connecter()
                            ouvert.value = false
                        } catch (e: CancellationException) {
                            // Rethrown so that cancellation of the composition scope stops the
                            // coroutine instead of being shown as a connection error.
                            throw e
                        } catch (e: Throwable) {
                            erreur.value = e.message ?: "Connexion Gmail impossible."
                        } finally {
                            // Runs on success, failure and cancellation, so the buttons are always
                            // re-enabled.
                            encours.value = false
                        }
                    }
                },
            ) {
                Text("Connecter Gmail", color = Pro.primaire, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(enabled = !encours.value, onClick = { ouvert.value = false }) {
                Text("Plus tard", color = Pro.texte2)
            }
        },
        icon = {
            Icon(Icons.Outlined.Mail, contentDescription = null, tint = Pro.primaire)
        },
        title = {
            Text("Connecter votre Gmail", color = Pro.texte, fontWeight = FontWeight.SemiBold)
        },
        text = {
            Column {
                Text("Telranex envoie les mails depuis votre propre compte Gmail. Autorisez-le une fois : l'autorisation est mémorisée pour vous seul sur ce poste.", color = Pro.texte2)
                // Shares the spinner and error rendering with the settings block.
                AttenteOuErreur(encours.value, erreur.value)
            }
        },
        containerColor = Pro.surface,
    )
}

/** Bloc "Messagerie" du panneau Paramètres : statut + Connecter / Déconnecter. */
@Composable
fun SectionGmail() {
    val gmail = rememberGmailAuth()
    val scope = rememberCoroutineScope()
    val encours = remember { mutableStateOf(false) }
    val erreur = remember { mutableStateOf<String?>(null) }

    // Vérifie la session au démarrage ; l'affichage suit `StatutGmail.autorise`.
    val moi = Session.utilisateur
    // Re-runs whenever the login changes. The returned value is discarded and failures are
    // swallowed. What is displayed comes from `StatutGmail.autorise`, read below.
    LaunchedEffect(moi?.login) {
        runCatching { gmail.estAutorise() }
    }
    // Read during composition, so this block recomposes when that status changes.
    val autorise = StatutGmail.autorise
    // One tone drives the pill's background, border, dot and label: green when connected, amber
    // otherwise.
    val ton = if (autorise) Pro.vert else Pro.ambre

    Text("Messagerie", color = Pro.texte2, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(6.dp))
    // Ligne statut
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.Mail, contentDescription = null, modifier = Modifier.size(16.dp), tint = Pro.discret)
        Spacer(Modifier.width(6.dp))
        Text(
            "Gmail",
            color = Pro.texte,
            fontSize = 13.sp,
            modifier = Modifier.weight(1f),
        )
        // Capsule de statut : vert si connecté, ambre sinon.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(ton.doux)
                .border(1.dp, ton.bordure, RoundedCornerShape(50))
                .padding(horizontal = 8.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(6.dp).clip(RoundedCornerShape(50)).background(ton.fort))
            Spacer(Modifier.width(5.dp))
            Text(
                if (autorise) "Connecté" else "Non connecté",
                color = ton.fort,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
    Spacer(Modifier.height(4.dp))
    Text(
        if (autorise) "Les mails partent de votre compte Gmail."
        else "À connecter pour envoyer des mails depuis Telranex.",
        color = Pro.discret,
        fontSize = 11.sp,
    )

    // Action : connecter ou déconnecter.
    Spacer(Modifier.height(8.dp))
    // There are three outcomes: not authorised shows "Connect"; authorised with `peutOublier`
    // shows "Disconnect"; authorised without `peutOublier` shows no button.
    if (!autorise) {
        BoutonMenu(
            texte = "Connecter Gmail",
            principal = true,
            actif = !encours.value,
            onClick = {
                agir(scope, encours, erreur) { gmail.connecter() }
            },
        )
    } else if (gmail.peutOublier) {
        // Déconnexion proposée seulement si l'authentification permet d'oublier le compte.
        BoutonMenu(
            texte = "Déconnecter Gmail",
            principal = false,
            actif = !encours.value,
            onClick = {
                agir(scope, encours, erreur) { gmail.oublier() }
            },
        )
    }

    // Progression / erreur
    AttenteOuErreur(encours.value, erreur.value)
}

/** Indicateur d'attente pendant la connexion, puis message d'erreur éventuel. */
@Composable
private fun AttenteOuErreur(enCours: Boolean, erreur: String?) {
    // The spinner only appears while an action is running. An error from the previous attempt is
    // cleared when a new one starts.
    if (enCours) {
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.size(14.dp), color = Pro.primaire, strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text("Terminez la connexion dans la fenêtre Google…", color = Pro.discret, fontSize = 11.sp)
        }
    }
    // Shown independently of the spinner. In practice it appears after the busy flag drops,
    // because the error is set before the `finally` block.
    erreur?.let {
        Spacer(Modifier.height(8.dp))
        Text(it, color = Pro.rouge.fort, fontSize = 11.sp)
    }
}

/** Bouton menu compact : hauteur 32, rayon 8, principal = fond primaire. */
@Composable
private fun BoutonMenu(
    texte: String,
    principal: Boolean,
    actif: Boolean,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    // The same interaction source is passed to both `hoverable` and `clickable`, so hover tracking
    // and clicks share one state.
    val survole = interactionSource.collectIsHoveredAsState().value
    val forme = RoundedCornerShape(8.dp)
    // The hover colour is applied only when the button is active, so a disabled button looks inert
    // under the mouse.
    val fond = when {
        principal -> if (survole && actif) Pro.primaireSurvol else Pro.primaire
        else -> if (survole && actif) Pro.surface3 else Pro.surface
    }
    // The primary button's border matches its fill. A secondary button gets the neutral border.
    val bordure = if (principal) Pro.primaire else Pro.bordure
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(32.dp)
            .clip(forme)
            .background(fond)
            .border(1.dp, bordure, forme)
            .hoverable(interactionSource)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = actif,
                onClick = onClick,
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            texte,
            color = when {
                principal -> Color.White
                // The colour is chosen from the label text, so "Déconnecter Gmail" is drawn in
                // red. Any other secondary label uses the muted text colour.
                texte.startsWith("Déconnecter") -> Pro.rouge.fort
                else -> Pro.texte2
            },
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Exécute une action Gmail avec pastille d'attente et erreur lisible. */
private fun agir(
    scope: CoroutineScope,
    encours: MutableState<Boolean>,
    erreur: MutableState<String?>,
    action: suspend () -> Unit,
) {
    // Both states change synchronously, before the launch. This disables the button on the same
    // frame and removes the old error before the new attempt.
    encours.value = true
    erreur.value = null
    scope.launch {
        try {
            action()
        } catch (e: CancellationException) {
            // Cancellation propagates rather than becoming a user-visible error.
            throw e
        } catch (e: Throwable) {
            // Throwables without a message fall back to a generic connection-failure text. This
            // fallback is also used when the disconnect action fails.
            erreur.value = e.message ?: "Connexion Gmail impossible."
        } finally {
            // Clears the busy flag on every exit path, including cancellation.
            encours.value = false
        }
    }
}
