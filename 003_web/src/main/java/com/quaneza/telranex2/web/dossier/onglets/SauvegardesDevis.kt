/*
 * Wires a Compose screen's quote (Devis) to a SauvegardeAuto that is created once with the user's
 * display name. It opens a journal when the quote is ready and merges the server journal into it.
 * It then saves every two minutes while a journal is open, and once more on leaving if the quote
 * differs from its saved state. Two private helpers format entry times and ages.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.quaneza.atelierpresto.data.Session
import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.model.MotifSauvegarde
import com.quaneza.telranex2.model.SauvegardeDevis
import com.quaneza.telranex2.model.cleJournal
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.components.dateHeureLocale
import com.quaneza.telranex2.web.theme.Pro
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.time.Clock
import kotlinx.coroutines.delay

/** Intervalle de l'auto-sauvegarde périodique (2 min). */
private const val INTERVALLE_MS = 120_000L

/**
 * Current time in epoch milliseconds, used for today's date in heure.
 */
internal fun maintenant(): Long = Clock.System.now().toEpochMilliseconds()

/**
 * Câble l'auto-sauvegarde d'un devis : ouverture du journal quand le devis est prêt,
 * fusion avec le journal serveur, sauvegarde auto toutes les [INTERVALLE_MS], et
 * sauvegarde au départ de l'écran. `pret` = le devis est chargé.
 * `enregistre` = le devis tel qu'enregistré (absent pour un devis neuf).
 */
@Composable
fun rememberSauvegardeAuto(
    devis: Devis,
    pret: Boolean,
    journalServeur: String? = null,
    enregistre: Devis? = null,
): SauvegardeAuto {
    val utilisateur = Session.utilisateur
    // Nom affiché : prénom et nom non vides, sinon le login.
    val nom = utilisateur?.let {
        // E.g. blank first name and last name "Durand" gives "Durand"; if both are blank, the
        // login is used; with no user, the name is "".
        listOf(it.prenom, it.nom).filter(String::isNotBlank).joinToString(" ")
            .ifBlank { it.login }
    } ?: ""
    // No keys, so the name is captured on first composition only.
    val auto = remember { SauvegardeAuto(nom) }

    // La valeur courante est lue dans les effets au lieu d'être re-capturée à chaque
    // recomposition (qui relancerait l'effet et remettrait l'intervalle à zéro).
    val courantEtat = rememberUpdatedState(devis)
    val courant by courantEtat
    // Dernier état enregistré, lu par l'effet de départ sans le relancer.
    val dernierEnregistre = rememberUpdatedState(enregistre)

    // Ouvre le journal pour ce devis quand il est chargé, et à chaque changement de clé.
    val cle = devis.cleJournal()
    LaunchedEffect(pret, cle) {
        // Reads the latest quote through courant, so reopening depends only on pret and the
        // journal key.
        if (pret) auto.demarrer(courant)
    }

    // Fusion avec le journal serveur dès qu'il change, ou que le journal local change de clé.
    LaunchedEffect(journalServeur, auto.journal?.cle) {
        auto.fusionner(journalServeur)
    }

    // Sauvegarde périodique, tant qu'un journal est ouvert.
    LaunchedEffect(auto.journal?.cle) {
        // With no journal, the loop never starts; a new key relaunches the effect.
        if (auto.journal == null) return@LaunchedEffect
        while (true) {
            delay(INTERVALLE_MS)
            // The delay comes first, so the first save happens two minutes after opening, and a
            // key change restarts the count.
            auto.sauvegarder(courant, MotifSauvegarde.AUTO)
        }
    }

    // Départ de l'écran : sauvegarde (FERMETURE) si le devis diffère du dernier état enregistré,
    // sinon effacement du journal et des indices locaux (SauvegardeAutoDispose).
    DisposableEffect(auto) { SauvegardeAutoDispose(auto, dernierEnregistre, courantEtat) }

    return auto
}

/**
 * Instant lisible d'une entrée : l'heure seule si elle date d'aujourd'hui,
 * la date et l'heure sinon.
 */
internal fun heure(ms: Long): String {
    val parts = dateHeureLocale(ms).split(" à ")
    val date = parts[0]
    // With no " à " separator, the time part is empty.
    val h = parts.getOrElse(1) { "" }
    val aujourdhui = dateHeureLocale(maintenant()).substringBefore(" à ")
    return if (date == aujourdhui) h else "$date $h"
}

/** Ancienneté lisible (« il y a 42 min », « il y a 2 h 05 », « il y a 3 j »), depuis [ms] à [mtn]. */
internal fun ilYa(ms: Long, mtn: Long): String {
    // Negative ages, from timestamps in the future, become 0, giving "à l'instant".
    val min = ((mtn - ms) / 60_000).coerceAtLeast(0)
    return when {
        min < 1L -> "à l'instant"
        min < 60L -> "il y a $min min"
        // E.g. 125 min gives "il y a 2 h 05".
        min < 1440L -> "il y a ${min / 60} h ${(min % 60).toString().padStart(2, '0')}"
        else -> "il y a ${min / 1440} j"
    }
}

/**
 * Fenêtre des sauvegardes du devis : la liste des sauvegardes (les plus récentes d'abord) à gauche,
 * l'aperçu de la sauvegarde choisie à droite avec « Restaurer cette version ».
 */
@Composable
internal fun FenetreSauvegardes(
    auto: SauvegardeAuto,
    actuel: Devis,
    onRestaurer: (SauvegardeDevis) -> Unit,
    onFermer: () -> Unit,
) {
    val sauvegardes = auto.journal?.sauvegardes ?: emptyList()
    val mtn = remember { maintenant() }
    // Horodatage de la sauvegarde choisie : la plus récente à l'ouverture.
    val choisie = remember { mutableStateOf(sauvegardes.lastOrNull()?.horodatage) }
    Dialog(onDismissRequest = onFermer, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val forme = RoundedCornerShape(18.dp)
        Column(
            Modifier.widthIn(max = 1300.dp / 0.78f).fillMaxWidth(0.78f).fillMaxHeight(0.82f)
                .clip(forme).background(Pro.surface).border(1.dp, Pro.bordureForte, forme)
        ) {
            Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 14.dp, end = 10.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Sauvegardes du devis ${actuel.numero.ifBlank { "nouveau" }}",
                        color = Pro.texte, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Text("Automatiques toutes les 2 minutes quand le devis change, gardées sur ce poste. Elles partent sur le serveur avec l'enregistrement du devis.",
                        color = Pro.discret, fontSize = 12.sp)
                }
                VBouton("Sauvegarder maintenant", { auto.sauvegarder(actuel, MotifSauvegarde.MANUELLE) },
                    icone = Icons.Outlined.Save, couleur = Pro.primaire)
                IconButton(onClick = onFermer) { SauvegardesDevisCloseIcon() }
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(Pro.bordure))
            if (sauvegardes.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Aucune sauvegarde : la première sera faite 2 minutes après une modification.",
                        color = Pro.discret, fontSize = 14.sp)
                }
            } else Row(Modifier.fillMaxSize()) {
                LazyColumn(
                    Modifier.width(380.dp).fillMaxHeight().background(Pro.surface2).padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    fenetreSauvegardesListe(sauvegardes.withIndex().reversed(), sauvegardes, mtn, choisie)
                }
                Box(Modifier.width(1.dp).fillMaxHeight().background(Pro.bordure))
                val sel = sauvegardes.lastOrNull { it.horodatage == fenetreSauvegardesChoisie(choisie) } ?: sauvegardes.last()
                ApercuSauvegarde(sel, actuel, Modifier.weight(1f).fillMaxHeight()) { onRestaurer(sel) }
            }
        }
    }
}
