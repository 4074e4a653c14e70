/*
 * Provides display helpers for a planning screen: sector names become comparison keys or
 * title-case labels, each slot gets a colour triple and a morning/afternoon/day label, and a day
 * count becomes a long French date. The functions share no state and can be called in any order.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.ui.graphics.Color
import com.quaneza.expexpress.data.dateIsoDepuisJours
import com.quaneza.telranex2.model.CreneauPlanning
import java.util.Locale
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.data.Session
import com.quaneza.telranex2.data.repository.DossierRepository
import com.quaneza.telranex2.web.components.BoutonCalendrier
import com.quaneza.telranex2.web.components.VChamp
import com.quaneza.telranex2.web.components.aujourdhuiEnJours
import com.quaneza.telranex2.web.components.dateHeureLocale
import com.quaneza.telranex2.web.theme.Pro
import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.util.concurrent.CancellationException
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.outlined.Engineering
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Straighten
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.MutableState
import com.quaneza.expexpress.data.joursDepuisDateIso
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.FlowRowScope

/** Les secteurs gérés. */
val SECTEURS = listOf(
    "Saint Romain", "Paris", "Bazas", "Marseille",
    "Grand Est", "Saint Pol Sur Mer", "Lyon", "Loire Bretagne"
)

/**
 * ENCRE is the dark color for the client, the times, the description values and the site.
 * GRIS_CARTE greys the Unité/Appareil labels and the icon shown when no technician is assigned.
 */
val ENCRE = Color(0xFF111827)
val GRIS_CARTE = Color(0xFF6B7280)

/** Forme normalisée d'un nom de secteur : minuscules, sans tirets ni espaces doublés, alias résolus. */
fun cleSecteur(s: String): String {
    // Hyphens become spaces before the misspelling is fixed, and split/filter/join collapses
    // repeated spaces, so "Gand-Est  " gives "grand est".
    var r = s.lowercase().replace('-', ' ').replace("gand est", "grand est").trim()
        .split(' ').filter { it.isNotEmpty() }.joinToString(" ")
    // Aliases match only the whole normalised string, so "nord est" is left unchanged.
    if (r == "nord") r = "saint pol sur mer"
    if (r == "loire") r = "loire bretagne"
    return r
}

/**
 * Splitting on single spaces keeps empty words, so double spaces survive in the label.
 */
fun libelleSecteur(s: String): String =
    s.lowercase().split(' ').joinToString(" ") { m ->
        m.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
    }

data class Teinte(val fond: Color, val bande: Color, val texte: Color)

/**
 * Les couleurs d'un créneau : la prise de côte (ou l'importance 4) l'emporte,
 * sinon la teinte suit l'importance du RDV.
 */
fun teinte(c: CreneauPlanning): Teinte = when {
    /**
     * Checked first, so a coast-taking slot of importance 3 is still cyan. Any importance outside
     * 2 to 4 falls through to green.
     */
    c.priseDeCote || c.importance == 4 ->
        Teinte(Color(0xFFE0F7FA), Color(0xFF06B6D4), Color(0xFF0E7490))
    c.importance == 3 ->
        Teinte(Color(0xFFFEE2E2), Color(0xFFEF4444), Color(0xFFB91C1C))
    c.importance == 2 ->
        Teinte(Color(0xFFFFEDD5), Color(0xFFF59E0B), Color(0xFFB45309))
    else ->
        Teinte(Color(0xFFDCFCE7), Color(0xFF22C55E), Color(0xFF15803D))
}

/** Matin · Après-midi · Journée, d'après les heures « HH:MM » du créneau ; vide si elles ne se lisent pas. */
private fun moment(c: CreneauPlanning): String {
    // "08:30" reads as 830, so times compare as HHMM integers.
    val debut = c.heureDebut.replace(":", "").toIntOrNull() ?: return ""
    val fin = c.heureFin.replace(":", "").toIntOrNull() ?: return ""
    // The end time is tested first, so a 12:00–13:00 slot gives Matin.
    if (fin <= 1300) return "Matin"
    if (debut >= 1200) return "Après-midi"
    return "Journée"
}

private val JOURS = listOf(
    "lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche"
)
private val MOIS = listOf(
    "janvier", "février", "mars", "avril", "mai", "juin",
    "juillet", "août", "septembre", "octobre", "novembre", "décembre"
)

/** Un jour posé en français plein, p. ex. « jeudi 1 janvier 1970 ». */
fun dateLongue(jours: Long): String {
    val iso = dateIsoDepuisJours(jours)
    val (a, m, j) = iso.split('-')
    // Le jour 0 (1970-01-01) est un jeudi.
    val nomJour = JOURS[(((jours + 3) % 7) + 7).toInt() % 7]
    // toInt drops the leading zero, so "01" prints as 1.
    return "$nomJour ${j.toInt()} ${MOIS[m.toInt() - 1]} $a"
}

/*
 * Shows one day of planning slots loaded from the repository, or a Monday-to-Friday week, with a
 * local word search and a choice of six views. The selected day is stored as an epoch-day count
 * (`jour`), and a Monday and five weekdays are derived from it. One effect loads the day and
 * reloads it every five minutes; a second effect fills the week map, but only in week mode. Both
 * effects are keyed on `actualiser`, so bumping that counter reloads everything. Clicking a slot
 * stores its id in `ficheOuverte`, which opens the edit dialog; a successful save bumps the
 * counter.
 */
/**
 * Planning des agences : la journée vue par secteur, en colonnes.
 * Navigation jour par jour ou semaine par semaine, rafraîchissement automatique,
 * recherche locale.
 */
@Composable
fun EcranPlanning(
    repo: DossierRepository,
    onOuvrirDossier: ((Long) -> Unit)? = null,
) {
    // Fiche d'intervention d'un rendez-vous ouverte par clic.
    var ficheOuverte by remember { mutableStateOf<Long?>(null) }
    // Only the change of value matters: each increment restarts both LaunchedEffects below, and
    // the number itself is never read.
    var actualiser by remember { mutableStateOf(0) } // change après enregistrement → recharge
    // The dialog is part of the composition as long as an id is set, and closing it clears the id.
    // The save call passes the session login, or an empty string when there is no user.
    ficheOuverte?.let { idFiche ->
        FichePlanningDialog(
            idFilemaker = idFiche,
            chargerFiche = repo::fichePlanning,
            onOuvrirDossier = onOuvrirDossier,
            onEnregistrer = { m ->
                repo.enregistrerFichePlanning(m, Session.utilisateur?.login.orEmpty())
            },
            onEnregistre = { actualiser++ },
            onFermer = { ficheOuverte = null },
        )
    }

    // The value is checked every minute, and a screen showing today follows the change of date.
    var aujourdhui by remember { mutableStateOf(aujourdhuiEnJours()) }
    var jour by remember { mutableStateOf(aujourdhui) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000L)
            val nouveau = aujourdhuiEnJours()
            if (nouveau != aujourdhui) {
                if (jour == aujourdhui) jour = nouveau
                aujourdhui = nouveau
            }
        }
    }
    var creneaux by remember { mutableStateOf<List<CreneauPlanning>?>(null) }
    var erreur by remember { mutableStateOf<String?>(null) }
    var chargement by remember { mutableStateOf(false) }
    var recherche by remember { mutableStateOf("") }
    var mode by remember { mutableStateOf(ModePlanning.SECTEURS) }
    // Données de la vue semaine : créneaux par jour (lundi→vendredi), chargés en parallèle.
    var semaine by remember { mutableStateOf<Map<Long, List<CreneauPlanning>>>(emptyMap()) }
    // Lundi de la semaine affichée (les semaines commencent le lundi) et ses 5 jours ouvrés.
    val lundi = jour - ((jour + 3) % 7 + 7) % 7
    val joursSemaine = (0L..4L).map { lundi + it }

    // Charge les 5 jours de la semaine en parallèle dès qu'on entre en vue
    // SEMAINE ou qu'on change de semaine. Une clé de semaine évite de recharger au clic.
    LaunchedEffect(mode, lundi, actualiser) {
        // Mode is a key, so the effect also runs when leaving week mode, and then it does nothing.
        if (mode != ModePlanning.SEMAINE) return@LaunchedEffect
        // Clearing the map stops the previous week's days from showing while the new ones load.
        semaine = emptyMap()
        joursSemaine.forEach { j ->
            launch {
                val liste = try {
                    // The dashes are removed from the date string before it is passed to
                    // `planningJour`.
                    repo.planningJour(dateIsoDepuisJours(j).replace("-", ""))
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that a cancelled load is not taken for an empty
                    // day.
                    throw e
                } catch (e: Exception) {
                    // A failed day simply shows as empty, and no error message is set for week
                    // mode.
                    emptyList()
                }
                // Days can finish in any order; the map is keyed by epoch day, so the order does
                // not matter.
                semaine = semaine + (j to liste)
            }
        }
    }

    // "Maintenant" en minutes depuis minuit, si on regarde aujourd'hui (local).
    val maintenant: Int? = if (jour == aujourdhui) {
        // This reads the last five characters as hours and minutes, for example "14:37" gives 14 *
        // 60 + 37 = 877. A part that is not a number counts as 0.
        val hhmm = dateHeureLocale(Clock.System.now().toEpochMilliseconds()).takeLast(5).split(':')
        (hhmm[0].toIntOrNull() ?: 0) * 60 + (hhmm[1].toIntOrNull() ?: 0)
    } else null

    // Chargement (et auto-refresh 5 min). Clé = changement de jour → repartir à blanc
    // (pas de planning du voisin périmé au clic) ; chaque tick du while = actualisation.
    var jourAffiche by remember { mutableStateOf<Long?>(null) }
    // The loop never ends on its own. It stops only when `jour` or `actualiser` changes, which
    // cancels it and starts it again.
    LaunchedEffect(jour, actualiser) {
        // `jourAffiche` records which day the current list belongs to. A reload triggered only by
        // the counter therefore keeps the list on screen instead of blanking it.
        if (jourAffiche != jour) { creneaux = null; erreur = null } // changement de date → indicateur de chargement propre
        while (true) {
            chargement = true
            try {
                creneaux = repo.planningJour(dateIsoDepuisJours(jour).replace("-", ""))
                // This is set only on success, so after a failed change of day `creneaux` stays
                // null and the next attempt still starts blank.
                jourAffiche = jour
                erreur = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure `creneaux` keeps its last value, so an auto-refresh error leaves the
                // older list visible under the message.
                erreur = e.message ?: "erreur réseau"
            } finally {
                chargement = false
            }
            // 5 * 60 000 ms is five minutes between the end of one load and the start of the next.
            delay(5 * 60_000L) // rafraîchissement automatique
        }
    }

    // Recherche locale : les mots saisis sont confrontés à chaque créneau.
    val mots = recherche.trim().lowercase().split(' ').filter { it.isNotEmpty() }
    // `tous` is the unfiltered list, used for the counters and for building columns, so a search
    // never removes a column. `visibles` feeds the views. A blank search gives an empty word list.
    val tous = creneaux.orEmpty()
    val visibles = tous.filter { c -> correspond(mots, c) }

    // Colonnes : les secteurs connus d'abord (ordre canonique), puis tout secteur
    // rencontré hors liste, puis "Sans secteur".
    val connus = SECTEURS.map { cleSecteur(it) to it }
    // These are sectors not in the canonical list, deduplicated by key; the first spelling met
    // gives the label.
    val autres = tous.map { it.imputation }
        .filter { imp -> imp.isNotBlank() && connus.none { (k, _) -> k == cleSecteur(imp) } }
        .distinctBy { cleSecteur(it) }
        .map { cleSecteur(it) to libelleSecteur(it) }
    // Slots with a blank imputation get their own column with the key "", added only when at least
    // one such slot exists.
    val sansSecteur = if (tous.any { it.imputation.isBlank() }) listOf("" to "Sans secteur") else emptyList()
    val colonnes = connus + autres + sansSecteur

    Column(
        modifier = Modifier.fillMaxSize().background(Pro.fond).padding(16.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // ── En-tête : navigation de date + recherche ────────────────
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.CalendarMonth, null, Modifier.size(24.dp), tint = Pro.primaire)
            Spacer(Modifier.width(10.dp))
            Column {
                Text("Planning des agences", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Pro.texte)
                // Sous-titre = période affichée : une date (jour) ou un intervalle (semaine).
                val sousTitre = if (mode == ModePlanning.SEMAINE) {
                    "Semaine du ${dateLongue(lundi).substringAfter(' ')} au ${dateLongue(lundi + 4).substringAfter(' ')}"
                } else dateLongue(jour).let { it.replaceFirstChar { c -> c.uppercase() } }
                Text(
                    sousTitre,
                    fontSize = 13.sp, color = Pro.texte2,
                )
            }
            Spacer(Modifier.width(18.dp))
            // In week mode the arrows move `jour` by seven days, which shifts `lundi` and triggers
            // the week reload.
            val pas = if (mode == ModePlanning.SEMAINE) 7 else 1
            IconButton(onClick = { jour -= pas }) {
                Icon(Icons.Outlined.ChevronLeft, if (pas == 7) "Semaine précédente" else "Jour précédent", tint = Pro.texte2)
            }
            // The button is filled when today is already shown, and outlined in the soft colour
            // otherwise.
            Text(
                "Aujourd'hui",
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (jour == aujourdhui) Pro.primaire else Pro.primaireDoux)
                    .pointerHoverIcon(PointerIcon.Hand)
                    .clickable { jour = aujourdhui }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = if (jour == aujourdhui) Color.White else Pro.primaire,
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
            IconButton(onClick = { jour += pas }) {
                Icon(Icons.Outlined.ChevronRight, if (pas == 7) "Semaine suivante" else "Jour suivant", tint = Pro.texte2)
            }
            // Sélecteur de date : ouvre le calendrier.
            BoutonCalendrier(dateIsoDepuisJours(jour), { jour = LocalDate.parse(it).toEpochDay() })
            Spacer(Modifier.width(6.dp))
            // Disabled while a day load is running, so a repeated click cannot restart the effect
            // in the middle of a request.
            IconButton(onClick = { actualiser++ }, enabled = !chargement) {
                Icon(Icons.Outlined.Refresh, "Actualiser", tint = if (chargement) Pro.discret else Pro.texte2)
            }
            Spacer(Modifier.weight(1f))
            // The counters appear only once a list exists and count all slots, not just those
            // matching the search. A technician assigned to several slots is counted once.
            if (creneaux != null) {
                val techs = tous.flatMap { it.techniciens }.distinct().size
                val prises = tous.count { it.priseDeCote }
                Text(
                    "${tous.size} créneau${if (tous.size > 1) "x" else ""} · " +
                        "$techs technicien${if (techs > 1) "s" else ""} · " +
                        "$prises prise${if (prises > 1) "s" else ""} de cote",
                    color = Pro.texte2, fontSize = 12.5.sp,
                )
                Spacer(Modifier.width(14.dp))
            }
            Icon(Icons.Outlined.Search, null, Modifier.size(18.dp), tint = Pro.discret)
            Spacer(Modifier.width(6.dp))
            VChamp(recherche, { recherche = it }, Modifier.width(260.dp))
        }

        // ── Légende + bascule de vue ────────────────────────────────
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Legende()
            Spacer(Modifier.weight(1f))
            ChoixMode(mode) { mode = it }
        }

        // The error line sits above the views, which still render whatever list is held.
        erreur?.let { Spacer(Modifier.height(6.dp)); Text("Planning indisponible : $it", color = Pro.rouge.fort, fontSize = 12.5.sp) }

        Spacer(Modifier.height(10.dp))

        // The dialog is keyed by the slot's `id`.
        val ouvrir: (CreneauPlanning) -> Unit = { c -> ficheOuverte = c.id }
        when (mode) {
            ModePlanning.CHRONOLOGIE -> VueChronologie(colonnes, visibles, maintenant, ouvrir)
            ModePlanning.TECHNICIENS -> VueTechniciens(visibles, maintenant, ouvrir)
            // The week view receives the search as a predicate, because it filters each day's list
            // itself. Picking a day jumps to that date and switches back to the sectors view.
            ModePlanning.SEMAINE -> VueSemaine(colonnes, joursSemaine, semaine, { c -> correspond(mots, c) }, aujourdhui, { jour = it; mode = ModePlanning.SECTEURS }, ouvrir)
            ModePlanning.LISTE -> VueListe(visibles, ouvrir)
            ModePlanning.CARTE -> VueCarte(visibles, colonnes, repo::localiserSite, ouvrir)
            // The loading state is shown only before any list or error exists for the current day.
            ModePlanning.SECTEURS -> VueSecteurs(colonnes, visibles, tous, creneaux == null && erreur == null, ouvrir)
        }
    }
}

@Composable
private fun Legende() {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        // Importance levels 1 to 4 map to the labels in order, and each tint comes from teinte on
        // a throwaway slot, matching what teinte returns for a slot of that importance.
        listOf(
            "Standard" to teinte(exemple(1)), "Moyenne" to teinte(exemple(2)),
            "Urgent" to teinte(exemple(3)), "Prise de cote" to teinte(exemple(4))
        ).forEach { (label, t) ->
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // A 10 dp dot clipped to a circle and filled with the tint's bande colour; the 5
                // dp spacer separates it from the label.
                Box(Modifier.size(10.dp).clip(CircleShape).background(t.bande))
                Spacer(Modifier.width(5.dp))
                Text(label, color = Pro.texte2, fontSize = 11.5.sp)
            }
        }
    }
}

// creneau fictif, sert seulement a obtenir la teinte d'une importance
private fun exemple(importance: Int) = CreneauPlanning(
    0L, "", "", 0, importance, "", "", "", "", emptyList(), importance == 4, false
)

/*
 * Draws one planning slot as a clickable card: a thin colored strip on the left and a column of
 * details on the right. The column shows the title split into header and client, the time range
 * with an optional label and a measuring icon, the filtered description lines, then the
 * technicians or a warning, and finally the site. The palette t is computed once per card, and its
 * fond, bande and texte colors tint the background, the strip, the separator and the icons. The
 * card keeps no state of its own, and a click anywhere on it calls onOuvrir.
 */
@Composable
fun CarteCreneau(c: CreneauPlanning, onOuvrir: () -> Unit) {
    val t = teinte(c); val forme = RoundedCornerShape(10.dp)
    // height(IntrinsicSize.Min) sizes the row to its content, so the strip's fillMaxHeight
    // stretches exactly to the column's height. clip comes before background and clickable so that
    // both the fill and the click ripple stay inside the rounded corners.
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min).clip(forme).background(t.fond)
        .pointerHoverIcon(PointerIcon.Hand).clickable(onClick = onOuvrir)) {
        // Bande colorée verticale
        Box(Modifier.width(5.dp).fillMaxHeight().background(t.bande))
        Column(Modifier.weight(1f).padding(10.dp)) {

            // ── Titre structuré : « <en-tête> / <client> » ──────────
            val parts = c.titre.split(" / ", limit = 2)
            // With limit 2 only the first " / " splits: "A / B / C" gives header "A" and client "B
            // / C". A title without " / " gives an empty header, so no header line is drawn and
            // the whole title becomes the client.
            val entete = if (parts.size == 2) parts[0].trim() else ""
            val client = if (parts.size == 2) parts[1].trim() else c.titre
            if (entete.isNotEmpty()) {
                // Un « N° » final sans numéro devient « N° — »
                val entetePro = entete.replace(Regex("N°\\s*$"), "N° —")
                Text(entetePro, color = t.texte, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
            }
            // Le client domine : nom du client (laissé tel que stocké)
            Text(client, color = ENCRE, fontSize = 13.5.sp, fontWeight = FontWeight.Bold,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(6.dp))

            // ── Les 4 infos importantes : horaire, prise de cote, lieu, techniciens ──
            // Horaire + moment + indicateur de prise de cote sur une ligne
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Schedule, null, Modifier.size(14.dp), tint = t.texte)
                Spacer(Modifier.width(4.dp))
                Text("${c.heureDebut} – ${c.heureFin}", color = ENCRE, fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(6.dp))
                // The pill is drawn only when moment(c) returns a non-empty text. The clip and the
                // background are applied before the padding, so the padding lies inside the pill.
                moment(c).takeIf { it.isNotEmpty() }?.let {
                    Text(it, color = t.texte, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clip(RoundedCornerShape(6.dp))
                            .background(Color.White.copy(0.7f)).padding(horizontal = 6.dp, vertical = 1.dp))
                }
                // The weighted spacer takes the leftover width, which pushes the measuring icon to
                // the right edge of the row.
                Spacer(Modifier.weight(1f))
                if (c.priseDeCote) {
                    Icon(Icons.Outlined.Straighten, "Prise de cote", Modifier.size(15.dp), tint = t.texte)
                }
            }

            // ── Descriptif lisible : une ligne par élément, labels repliés sur la ligne ──
            val lignes = c.descriptif.lines().map { it.trim() }
                // Les lignes sans contenu (vides, ou « Unité : » / « Appareil : » vides) sont ignorées
                .filter { it.isNotEmpty() && !it.matches(Regex("^(Unité|Appareil)\\s*:\\s*$")) }
            // Filter example: "Unité : \n\nAppareil : chaudière" keeps only "Appareil :
            // chaudière". The separator and its spacers appear only when at least one line
            // survives the filter.
            if (lignes.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(t.bande.copy(0.35f)))
                Spacer(Modifier.height(6.dp))
                lignes.forEach { l ->
                    // « Unité : xxx » / « Appareil : xxx » → label gris + valeur
                    val lab = Regex("^(Unité|Appareil)\\s*:\\s*(.*)$").find(l)
                    val ligne = buildAnnotatedString {
                        if (lab != null) {
                            // The label is rebuilt with a single " : ", so "Unité:12" is displayed
                            // as "Unité : 12".
                            withStyle(SpanStyle(color = GRIS_CARTE)) { append("${lab.groupValues[1]} : ") }
                            append(lab.groupValues[2])
                        } else append(l)
                    }
                    Text(ligne, color = ENCRE, fontSize = 12.sp, lineHeight = 16.sp)
                }
            }

            Spacer(Modifier.height(8.dp))
            // ── Techniciens ──────────
            if (c.techniciens.isEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Engineering, null, Modifier.size(14.dp), tint = GRIS_CARTE)
                    Spacer(Modifier.width(4.dp))
                    Text("Aucun technicien affecté", color = Pro.rouge.fort, fontSize = 11.5.sp)
                }
            } else {
                // FlowRow wraps the technician chips onto further lines with 4dp gaps in both
                // directions. Its scope is passed as receiver so that CarteTechniciens can emit its
                // chips into it.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)) { CarteTechniciens(c, t) }
            }

            // ── Lieu du chantier ────────────────
            if (c.lieu.isNotEmpty()) {
                // The spacer and the site row exist only when lieu is non-empty. The site is cut
                // to one ellipsized line, so a long address never makes the card taller.
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Place, null, Modifier.size(14.dp), tint = t.texte)
                    Spacer(Modifier.width(4.dp))
                    Text(c.lieu, color = ENCRE, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/*
 * Holds the state plumbing and small controls of a planning screen. Each screen value lives in a
 * Compose MutableState, read and written only through the paired get/set helpers, so any write
 * recomposes whatever reads it. The navigation handlers shift, reset or parse the displayed day,
 * and other handlers store the chosen search text, mode or open slot. A text match filters slots,
 * and the icon composables pick their labels and the refresh spinner from the same step and
 * loading state.
 */
/**
 * Each pair only unwraps or assigns value, with no checks, so a null fiche or jourAffiche passes
 * straight through.
 */
private fun getFicheOuverte(ficheOuverte: MutableState<Long?>): Long? = ficheOuverte.value
private fun setFicheOuverte(ficheOuverte: MutableState<Long?>, value: Long?) { ficheOuverte.value = value }
private fun getActualiser(actualiser: MutableState<Int>): Int = actualiser.value
private fun setActualiser(actualiser: MutableState<Int>, value: Int) { actualiser.value = value }
private fun getJour(jour: MutableState<Long>): Long = jour.value
private fun setJour(jour: MutableState<Long>, value: Long) { jour.value = value }
private fun getCreneaux(creneaux: MutableState<List<CreneauPlanning>>): List<CreneauPlanning> = creneaux.value
private fun setCreneaux(creneaux: MutableState<List<CreneauPlanning>>, value: List<CreneauPlanning>) { creneaux.value = value }
private fun getErreur(erreur: MutableState<String>): String = erreur.value
private fun setErreur(erreur: MutableState<String>, value: String) { erreur.value = value }
private fun getChargement(chargement: MutableState<Boolean>): Boolean = chargement.value
private fun setChargement(chargement: MutableState<Boolean>, value: Boolean) { chargement.value = value }
private fun getRecherche(recherche: MutableState<String>): String = recherche.value
private fun setRecherche(recherche: MutableState<String>, value: String) { recherche.value = value }
private fun getMode(mode: MutableState<ModePlanning>): ModePlanning = mode.value
private fun setMode(mode: MutableState<ModePlanning>, value: ModePlanning) { mode.value = value }
/**
 * Unlike the other accessors, these two are internal, so other files in the module can read and
 * replace the week map keyed by day number.
 */
internal fun getSemaine(semaine: MutableState<Map<Long, List<CreneauPlanning>>>): Map<Long, List<CreneauPlanning>> = semaine.value
internal fun setSemaine(semaine: MutableState<Map<Long, List<CreneauPlanning>>>, value: Map<Long, List<CreneauPlanning>>) { semaine.value = value }
private fun getJourAffiche(jourAffiche: MutableState<Long?>): Long? = jourAffiche.value
private fun setJourAffiche(jourAffiche: MutableState<Long?>, value: Long?) { jourAffiche.value = value }

/** Chaque mot recherché figure-t-il dans l'une des valeurs du créneau (mises en minuscules) ? */
private fun correspond(mots: List<String>, c: CreneauPlanning): Boolean = mots.all { mot ->
    listOf(c.titre, c.descriptif, c.lieu, c.imputation, c.techniciens.joinToString(" "))
        .any { it.lowercase().contains(mot) }
}

/**
 * Only the first character is uppercased and the rest is kept as is, and an empty string comes
 * back unchanged.
 */
private fun capitaliser(s: String) = s.replaceFirstChar { it.uppercase() }
/**
 * The step is in days, so with jour at 100, pas 7 gives 93 and pas 1 gives 99, and avancer adds
 * the same step the other way.
 */
private fun reculer(jour: MutableState<Long>, pas: Int) { setJour(jour, getJour(jour) - pas) }
private fun allerAujourdhui(jour: MutableState<Long>, aujourdhui: Long) { setJour(jour, aujourdhui) }
private fun avancer(jour: MutableState<Long>, pas: Int) { setJour(jour, getJour(jour) + pas) }
/**
 * A date that joursDepuisDateIso cannot turn into a day number returns null, and the displayed day
 * then stays as it was.
 */
private fun onDateChoisie(jour: MutableState<Long>, iso: String) {
    joursDepuisDateIso(iso)?.let { setJour(jour, it) }
}
private fun onRechercheChange(recherche: MutableState<String>, v: String) { setRecherche(recherche, v) }
private fun onModeChoisi(mode: MutableState<ModePlanning>, m: ModePlanning) { setMode(mode, m) }
private fun onCreneauChoisi(ficheOuverte: MutableState<Long?>, c: CreneauPlanning) { setFicheOuverte(ficheOuverte, c.id) }
/**
 * The day is set before the mode, so by the time the view switches to SECTEURS it already holds
 * the chosen day.
 */
private fun onSecteursChoisi(jour: MutableState<Long>, mode: MutableState<ModePlanning>, j: Long) {
    setJour(jour, j); setMode(mode, ModePlanning.SECTEURS)
}
/**
 * Both properties return heureDebut and heureFin unchanged, so any caller sees the same values
 * under these names.
 */
private val CreneauPlanning.heureDebutMin get() = heureDebut
private val CreneauPlanning.heureFinMin get() = heureFin

@Composable
private fun IconePrecedent(pas: Int) {
    // A step of exactly 7 gives the week label, and any other step, such as 1, gives the day
    // label, and IconeSuivant repeats this test.
    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
        if (pas == 7) "Semaine précédente" else "Jour précédent", tint = Pro.texte2)
}

@Composable
private fun IconeSuivant(pas: Int) {
    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight,
        if (pas == 7) "Semaine suivante" else "Jour suivant", tint = Pro.texte2)
}

@Composable
private fun BarreActualiser(chargement: MutableState<Boolean>) {
    // The spinner replaces the refresh icon for as long as chargement stays true.
    if (getChargement(chargement)) {
        CircularProgressIndicator(Modifier.size(18.dp), color = Pro.primaire, strokeWidth = 2.dp)
    } else {
        Icon(Icons.Outlined.Refresh, "Actualiser", tint = Pro.texte2)
    }
}

/*
 * Lays out planning slots as a board of side-by-side columns, one per key/name pair. Each column
 * shows only the visible slots whose normalized imputation key matches its own key, sorted by two
 * criteria. A badge in the header counts every slot for that key, whether filtered out or not. A
 * column body shows a loading message, an empty-state message or slot cards, and each card
 * forwards its slot to the caller's click handler.
 */
/**
 * Vue par secteurs : une colonne par secteur, chaque carte ouvre sa fiche au clic.
 */
@Composable
private fun VueSecteurs(colonnes: List<Pair<String, String>>, visibles: List<CreneauPlanning>, tous: List<CreneauPlanning>, enChargement: Boolean, onOuvrir: (CreneauPlanning) -> Unit) {
    // BoxWithConstraints is used because the column width is computed from maxWidth, the width the
    // parent actually allows.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The gutter appears twice: once in the width formula and once as the Row spacing. The two
        // must stay equal, or the columns will no longer fill the screen exactly. For example,
        // with 1000 dp and 4 columns, each column is (1000 − 30) / 4 = 242.5 dp. With 6 columns
        // the result, about 158 dp, is raised to 230 dp, which gives 1430 dp in total, so the
        // board scrolls.
        val gouttiere = 10.dp
        // Au moins ~230 dp par colonne ; sinon la largeur disponible est partagée entre
        // les colonnes. Le conteneur défile horizontalement quand le total dépasse la largeur.
        val largeur = maxOf(230.dp, (maxWidth - gouttiere * (colonnes.size - 1)) / colonnes.size)
        // Row défilant horizontalement : chaque colonne garde sa largeur `largeur`.
        Row(
            Modifier.fillMaxSize().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(gouttiere), verticalAlignment = Alignment.Top,
        ) {
            // The key drives filtering and counting, while the name is only the header label.
            colonnes.forEach { (cle, nom) ->
                // On partitionne sur la clé de colonne (normalisée), pas sur le libellé.
                val liste = visibles.filter { cleSecteur(it.imputation) == cle }
                    .sortedWith(compareBy({ it.heureDebutMin }, { it.heureFinMin }))
                // The count is taken from every slot, not from the visible ones. This lets the
                // badge and the empty message tell "filtered out" apart from "nothing at all".
                val total = tous.count { cleSecteur(it.imputation) == cle }
                Column(
                    Modifier.width(largeur).fillMaxHeight().clip(RoundedCornerShape(12.dp))
                        .background(Pro.surface).border(1.dp, Pro.bordure, RoundedCornerShape(12.dp)),
                ) {
                    // En-tête pleine largeur primaire + compteur en pastille
                    Row(
                        Modifier.fillMaxWidth().background(Pro.primaire)
                            .padding(horizontal = 12.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The weight of 1 makes the name take the leftover width, which pushes the
                        // badge to the right edge.
                        Text(nom, Modifier.weight(1f), color = Color.White,
                            fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        // When the count is zero, no badge is drawn at all, rather than an empty
                        // circle or a "0".
                        if (total > 0) {
                            Box(
                                Modifier.size(22.dp).clip(CircleShape)
                                    .background(Color.White.copy(alpha = 0.25f)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(total.toString(), color = Color.White,
                                    fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                    // Each column body has its own remembered scroll state, so every column
                    // scrolls vertically on its own while the header stays fixed.
                    Column(
                        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The loading message takes precedence over both empty-state messages.
                        if (enChargement) {
                            Text("Chargement…", color = Pro.discret, fontSize = 12.sp)
                        } else if (liste.isEmpty()) {
                            Text(
                                when {
                                    // Suppose a sector has 3 slots in total but none match the
                                    // search. The column then says the search found nothing, not
                                    // that the sector has no interventions.
                                    total > 0 -> "Aucun créneau pour cette recherche"
                                    else      -> "Aucune intervention"
                                },
                                color = Pro.discret,
                                fontSize = 12.sp,
                                modifier = Modifier.padding(4.dp),
                            )
                        }
                        // This loop sits outside the branches above, so it runs in every state,
                        // and an empty list adds nothing. Each card's handler captures its own
                        // slot.
                        liste.forEach { c -> CarteCreneau(c, onOuvrir = { onOuvrir(c) }) }
                    }
                }
            }
        }
    }
}

/*
 * Draws one pill per technician of a planning slot inside a flow row, which wraps the pills across
 * lines. Each pill shows initials taken from the name in a circle coloured with the given tint's
 * bande colour, followed by the full name.
 */
// Pastilles des techniciens d'un créneau : initiales dans un rond teinté, puis le nom.
@Composable
private fun FlowRowScope.CarteTechniciens(c: CreneauPlanning, t: Teinte) {
    // Pills follow the order of the slot's technician list, and an empty list draws nothing.
    c.techniciens.forEach { tech ->
        // width(IntrinsicSize.Max) gives the pill its full width as intrinsic width, so the card sized by
        // IntrinsicSize.Min counts the wrapped lines of pills instead of dropping them.
        Row(
            modifier = Modifier.width(IntrinsicSize.Max).clip(RoundedCornerShape(12.dp))
                .background(Color.White.copy(alpha = 0.8f))
                .padding(start = 2.dp, end = 8.dp, top = 2.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val p = tech.split(' ')
            // Uses the second word's first letter, then the first word's, so "Dupont Marie" gives
            // "MD". A one-word name gives a single letter. split always returns at least one
            // element, so first() cannot throw.
            val initiales = ((p.getOrNull(1)?.take(1) ?: "") + p.first().take(1)).uppercase()
            Box(
                modifier = Modifier.size(18.dp).clip(CircleShape).background(t.bande),
                contentAlignment = Alignment.Center,
            ) { Text(initiales, color = Color.White, fontSize = 8.5.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.width(4.dp))
            // Limited to one line and ellipsized so a long name cannot stretch the pill past its
            // row.
            Text(
                tech,
                color = ENCRE,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
