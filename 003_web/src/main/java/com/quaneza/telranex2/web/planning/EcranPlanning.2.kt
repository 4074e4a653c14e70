/*
 * Shows one day of planning slots loaded from the repository, or a Monday-to-Friday week, with a
 * local word search and a choice of six views. The selected day is stored as an epoch-day count
 * (`jour`), and a Monday and five weekdays are derived from it. One effect loads the day and
 * reloads it every five minutes; a second effect fills the week map, but only in week mode. Both
 * effects are keyed on `actualiser`, so bumping that counter reloads everything. Clicking a slot
 * stores its id in `ficheOuverte`, which opens the edit dialog; a successful save bumps the
 * counter.
 */
package com.quaneza.telranex2.web.planning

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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.data.Session
import com.quaneza.expexpress.data.dateIsoDepuisJours
import com.quaneza.telranex2.data.repository.DossierRepository
import com.quaneza.telranex2.model.CreneauPlanning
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

    // The value is computed once, so it stays fixed for as long as the screen remains composed.
    val aujourdhui = remember { aujourdhuiEnJours() }
    var jour by remember { mutableStateOf(aujourdhui) }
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
        if (jourAffiche != jour) creneaux = null // changement de date → indicateur de chargement propre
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
            BoutonCalendrier(dateIsoDepuisJours(jour)) { jour = LocalDate.parse(it).toEpochDay() }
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

        // The dialog is keyed by the slot's `idFilemaker`.
        val ouvrir: (CreneauPlanning) -> Unit = { c -> ficheOuverte = c.idFilemaker }
        when (mode) {
            ModePlanning.CHRONOLOGIE -> VueChronologie(colonnes, visibles, maintenant, ouvrir)
            ModePlanning.TECHNICIENS -> VueTechniciens(visibles, maintenant, ouvrir)
            // The week view receives the search as a predicate, because it filters each day's list
            // itself. Picking a day jumps to that date and switches back to the sectors view.
            ModePlanning.SEMAINE -> VueSemaine(colonnes, joursSemaine, semaine, { c -> correspond(mots, c) }, aujourdhui, { jour = it; mode = ModePlanning.SECTEURS }, ouvrir)
            ModePlanning.LISTE -> VueListe(visibles, ouvrir)
            ModePlanning.CARTE -> VueCarte(visibles, colonnes, repo::localiserSite, ouvrir)
            // The loading state is shown only before any list or error exists for the current day.
            ModePlanning.SECTEURS -> VueSecteurs(colonnes, tous, visibles, creneaux == null && erreur == null, ouvrir)
        }
    }
}
