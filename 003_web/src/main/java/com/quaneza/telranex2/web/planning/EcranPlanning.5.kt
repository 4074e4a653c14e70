/*
 * Holds the state plumbing and small controls of a planning screen. Each screen value lives in a
 * Compose MutableState, read and written only through the paired get/set helpers, so any write
 * recomposes whatever reads it. The navigation handlers shift, reset or parse the displayed day,
 * and other handlers store the chosen search text, mode or open slot. A text match filters slots,
 * and the icon composables pick their labels and the refresh spinner from the same step and
 * loading state.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.data.joursDepuisDateIso
import com.quaneza.telranex2.model.CreneauPlanning
import com.quaneza.telranex2.web.theme.Pro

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
