/*
 * Keeps the presence state for this app instance: a random 32-hex-digit identity, the list of
 * connected clients, and the quote sheets opened here. suivre is the only writer of connectes. It
 * watches the current screen and the open sheets, reports them to the PresenceApi broker in a
 * loop, and stores the list that comes back. ouvrirDevis and fermerDevis change devisOuverts,
 * which restarts that loop. autresSurDevis reads the latest list. When the coroutine running
 * suivre ends, the list is cleared and a departure is sent.
 */
package com.quaneza.telranex2.web.presence

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.data.api.Connecte
import com.quaneza.telranex2.data.api.PresenceApi
import com.quaneza.telranex2.web.theme.Pro
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * État de présence : qui est connecté et où.
 */
object Presence {
    /** Identité de cette instance : distingue deux clients du même commercial. */
    private val instance = List(4) { Random.nextInt().toUInt().toString(16).padStart(8, '0') }
        .joinToString("")

    /** Intervalle de signalement hors fiche, en millisecondes. */
    private const val INTERVALLE_MS = 60_000L

    /** Intervalle de signalement sur une fiche ouverte. */
    private const val INTERVALLE_DEVIS_MS = 20_000L

    /** Nombre d'échecs consécutifs avant de vider l'affichage. */
    private const val ECHECS_MAX = 3

    /**
     * Compose state, so screens reading it recompose whenever suivre stores a new broker answer.
     */
    var connectes by mutableStateOf<List<Connecte>>(emptyList())
        private set

    /** Fiches de devis ouvertes par cette instance. */
    private val devisOuverts = mutableStateListOf<Long>()

    /** Ajoute [numero] aux fiches ouvertes signalées. */
    fun ouvrirDevis(numero: Long) {
        // Duplicates are kept; the snapshot in suivre reports each number once through distinct().
        devisOuverts += numero
    }

    /** Retire [numero] des fiches ouvertes signalées. */
    fun fermerDevis(numero: Long) {
        // Removes a single occurrence, so a number opened twice and closed once is still reported.
        devisOuverts -= numero
    }

    /** Vrai pour la ligne de cette instance elle-même (exclue de l'affichage). */
    fun estMoi(c: Connecte) = c.instance == instance

    /** Les autres instances tenant [numero] ouverte, cette instance exclue. */
    fun autresSurDevis(numero: Long) =
        connectes.filter { !estMoi(it) && numero in it.devis }

    /**
     * Signale la présence sur [config] tant que la coroutine appelante est
     * active.
     *
     * Les intervalles sont de 1 min, et de 20 s sur une fiche ouverte.
     *
     * Toute erreur du broker est avalée : une présence indisponible ne doit pas
     * casser l'application.
     */
    suspend fun suivre(
        config: ConfigPresence,
        login: String,
        nom: String,
        ecran: () -> String,
    ) {
        val api = PresenceApi(config.url, config.cle)
        // Shared across loop restarts, so a change of screen does not reset the failure count.
        var echecs = 0
        try {
            // Chaque changement d'écran ou de fiches ouvertes relance la boucle
            // de signalement.
            snapshotFlow { ecran() to devisOuverts.distinct() }.collectLatest { (e, devis) ->
                while (true) {
                    try {
                        connectes = api.signaler(Connecte(instance, login, nom, config.poste, e, devis))
                        echecs = 0
                    } catch (ex: CancellationException) {
                        // Cancellation must escape, or a restart by collectLatest would be counted
                        // as a broker failure.
                        throw ex
                    } catch (_: Exception) {
                        // Un raté isolé garde la liste ; seuls ECHECS_MAX échecs
                        // consécutifs la vident.
                        echecs++
                        if (echecs >= ECHECS_MAX) connectes = emptyList()
                    }
                    // For example, with sheet 42 open the next report comes after 20 s, and after
                    // 60 s once no sheet is open.
                    delay(if (devis.isEmpty()) INTERVALLE_MS else INTERVALLE_DEVIS_MS)
                }
            }
        } finally {
            // Runs on every exit, cancellation included, so screens never keep a stale list.
            connectes = emptyList()
            // Départ signalé sous [NonCancellable] pour survivre à l'annulation,
            // borné à 3 s.
            withContext(NonCancellable) {
                // Any error from partir is swallowed, and the wait is capped at 3 s.
                withTimeoutOrNull(3_000) { runCatching { api.partir(instance) } }
            }
        }
    }
}


/*
 * Shows who else is connected and warns when the quote being edited is also open elsewhere,
 * reading everything from the `Presence` object on each composition. `BoutonConnectes` draws a
 * pill with the number of distinct users and toggles a dropdown that lists one `LigneConnecte` row
 * per `Presence.connectes` entry. `BandeauDevisOuvert` registers the current user on a quote
 * through `ouvrirDevis` and `fermerDevis`, tied to its own time on screen. It then shows an amber
 * banner only when `autresSurDevis` returns entries. `nomAffiche` is the shared display name,
 * falling back to the login when the name is blank.
 */
/**
 * Connectés (réseau).
 *
 * Bouton compact dans la barre du haut : « 2 connectés » + point vert. Clic → panneau ancré
 * avec la liste : nom, poste, écran ou devis en cours. L'utilisateur courant est listé en tête.
 */

@Composable
fun BoutonConnectes() {
    // With an empty list the function returns before emitting anything, so the top bar shows no
    // button at all.
    val connectes = Presence.connectes
    if (connectes.isEmpty()) return // rien à montrer
    // Logins are compared lowercased, so one user on two workstations counts once: entries "abc",
    // "ABC" and "xyz" give nb = 2 and the title "2 connectés". nb is at least 1 here because the
    // list is not empty.
    val nb = connectes.map { it.login.lowercase() }.distinct().size
    val titre = if (nb > 1) "$nb connectés" else "1 connecté"
    // Set by the pill's click toggle and reset to false by the dropdown's dismiss request.
    var ouvert by remember { mutableStateOf(false) }
    Box(modifier = Modifier.padding(bottom = 10.dp)) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(Pro.vert.doux)
                .border(1.dp, Pro.vert.bordure, RoundedCornerShape(20.dp))
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable { ouvert = !ouvert }
                .padding(horizontal = 10.dp, vertical = 4.dp)
                .semantics { contentDescription = titre },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Un simple point vert.
            Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(Pro.vert.fort))
            Spacer(Modifier.width(6.dp))
            // Only the number is drawn in the pill; the full title goes into the semantics content
            // description instead.
            Text(text = nb.toString(), color = Pro.vert.fort, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        // Panneau des connectés, ancré sous le bouton.
        DropdownMenu(
            expanded = ouvert,
            onDismissRequest = { ouvert = false },
            scrollState = rememberScrollState(),
            shape = RoundedCornerShape(12.dp),
            containerColor = Pro.surface,
            border = BorderStroke(1.dp, Pro.bordure),
        ) {
            Column(
                modifier = Modifier.width(280.dp).padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The panel still lists every entry, so a user connected from two workstations
                // appears twice even though the count merged them.
                Text(text = titre, color = Pro.texte, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // `compareBy` puts false before true, so entries where `estMoi` holds come first;
                // the rest are ordered by display name, ignoring case.
                connectes
                    .sortedWith(compareBy({ !Presence.estMoi(it) }, { it.nomAffiche.lowercase() }))
                    .forEach { LigneConnecte(it) }
            }
        }
    }
}

/** Nom à afficher : le nom s'il est renseigné, sinon le login. */
private val Connecte.nomAffiche: String get() = nom.ifBlank { login }

/**
 * Builds one panel row: an initials badge on the left, then the name and an activity line.
 */
@Composable
private fun LigneConnecte(c: Connecte) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Pastille initiales.
        Box(
            modifier = Modifier.size(28.dp).clip(CircleShape).background(Pro.primaire),
            contentAlignment = Alignment.Center,
        ) {
            // Splits on single spaces and drops blank pieces, so runs of spaces add nothing: "ab
            // cd ef" gives "AC". Because blanks are filtered out, `first()` never runs on an empty
            // piece, and a blank display name yields no initials.
            val initiales = c.nomAffiche.split(' ')
                .filter { it.isNotBlank() }.take(2)
                .joinToString("") { it.first().toString().uppercase() }
            Text(text = initiales, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(10.dp))
        // The weight gives this column the remaining width, so the ellipsis truncation applies
        // inside the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = c.nomAffiche + if (Presence.estMoi(c)) " (vous)" else "",
                color = Pro.texte,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Quote numbers take precedence over the screen name: devis [12, 15] gives "Devis N°
            // 12, 15".
            val activite = if (c.devis.isNotEmpty()) "Devis N° ${c.devis.joinToString(", ")}" else c.ecran
            // Blank parts are dropped so no dangling " · " appears; if both are blank, the line is
            // empty.
            val s2 = listOf(activite, c.poste).filter { it.isNotBlank() }.joinToString(" · ")
            Text(text = s2, color = Pro.texte2, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Bandeau « devis déjà ouvert ».
 *
 * N'émet rien si personne d'autre n'est sur ce devis ; ouvre aussi ma présence sur ce devis
 * ([Presence.ouvrirDevis]) et la ferme au départ de l'écran.
 */
@Composable
fun BandeauDevisOuvert(numeroDevis: String) {
    // " 42 " parses to 42; text that is not a number, zero or a negative value returns before the
    // effect, so no presence is opened.
    val numero = numeroDevis.trim().toLongOrNull()?.takeIf { it > 0 } ?: return
    // Effet : ouvre MA présence sur ce devis, et la ferme au départ de l'écran.
    DisposableEffect(numero) {
        Presence.ouvrirDevis(numero)
        onDispose { Presence.fermerDevis(numero) }
    }
    // The effect is declared before this early return, so my presence stays open even when no
    // banner is shown.
    val autres = Presence.autresSurDevis(numero)
    if (autres.isEmpty()) return
    // Mon login, pour signaler « vous-même » quand je suis aussi sur ce devis depuis un autre poste.
    val monLogin = Presence.connectes.firstOrNull { Presence.estMoi(it) }?.login
    // `distinct` merges identical labels, such as one person listed from several entries.
    val qui = autres.map { c ->
        if (c.login.equals(monLogin, ignoreCase = true))
            "vous-même" + if (c.poste.isNotBlank()) " sur ${c.poste}" else " sur un autre poste"
        else c.nomAffiche
    }.distinct().joinToString(", ")
    Row(
        modifier = Modifier.fillMaxWidth().background(Pro.ambre.doux).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative (null description); the text beside it carries the whole message.
        Icon(Icons.Filled.Warning, contentDescription = null, modifier = Modifier.size(18.dp), tint = Pro.ambre.fort)
        Spacer(Modifier.width(8.dp))
        Text(
            text = "Ce devis est aussi ouvert par $qui. Le dernier qui enregistre remplace les modifications de l'autre.",
            color = Pro.ambre.fort,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
