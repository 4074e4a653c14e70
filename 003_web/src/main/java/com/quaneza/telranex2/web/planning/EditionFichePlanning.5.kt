/*
 * Holds the state of a form that edits a planning intervention, as Compose MutableState values,
 * plus small getter and setter pairs over each of them. changerDebut moves the start date and
 * shifts the end date so the duration stays the same. valider checks the fields in a fixed order
 * and stops at the first failure, writing its message into erreur. When every check passes, it
 * builds a ModificationPlanning and saves it in a coroutine, using enCours to mark that a save is
 * running.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.runtime.MutableState
import com.quaneza.expexpress.data.dateIsoDepuisJours
import com.quaneza.expexpress.data.joursDepuisDateIso
import com.quaneza.telranex2.model.ActivitesPlanning
import com.quaneza.telranex2.model.InterventionPlanning
import com.quaneza.telranex2.model.ModificationPlanning
import com.quaneza.telranex2.model.SalariePlanning
import com.quaneza.telranex2.model.SecteurPlanning
import com.quaneza.telranex2.model.TypeInterventionPlanning
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reads and writes the importance value, which valider copies as is into the modification.
 */
private fun importanceValue(importance: MutableState<Int>): Int = importance.value
private fun setImportance(importance: MutableState<Int>, n: Int) { importance.value = n }

/** "AAAAMMJJ" → "AAAA-MM-JJ" ; "" si non daté. */
private fun iso(aaaammjj: String): String =
    if (aaaammjj.length == 8) "${aaaammjj.take(4)}-${aaaammjj.substring(4, 6)}-${aaaammjj.takeLast(2)}" else ""

/**
 * Start date in "AAAA-MM-JJ" form; an empty or blank value means no date is chosen yet.
 */
private fun dateIsoValue(dateIso: MutableState<String>): String = dateIso.value
private fun setDateIso(dateIso: MutableState<String>, s: String) { dateIso.value = s }

/**
 * End date in the same ISO form; valider requires it to be on or after the start date.
 */
private fun dateFinIsoValue(dateFinIso: MutableState<String>): String = dateFinIso.value
private fun setDateFinIso(dateFinIso: MutableState<String>, s: String) { dateFinIso.value = s }

/**
 * Changer la date de début recale la date de fin pour conserver la durée
 * (au moins un jour).
 */
private fun changerDebut(
    duree: Int,
    dateIso: MutableState<String>,
    dateFinIso: MutableState<String>,
    nouveau: String
) {
    // A duration below one day counts as one, so the end date is never before the new start. For
    // example, duree 3 with a start on day N gives an end on day N+2, while duree 0 gives an end
    // on day N.
    val n = duree.coerceAtLeast(1)
    // The start date is stored even when it cannot be parsed.
    setDateIso(dateIso, nouveau)
    // If joursDepuisDateIso returns null, the end date keeps its previous value.
    joursDepuisDateIso(nouveau)?.let {
        setDateFinIso(dateFinIso, dateIsoDepuisJours(it + n - 1L))
    }
}

/** Contrôle le formulaire puis lance l'enregistrement de la modification. */
private fun valider(
    intervention: InterventionPlanning,
    typesProposes: List<TypeInterventionPlanning>,
    portee: CoroutineScope,
    debut: MutableState<String>,
    fin: MutableState<String>,
    dateIso: MutableState<String>,
    dateFinIso: MutableState<String>,
    erreur: MutableState<String?>,
    secteur: MutableState<SecteurPlanning>,
    activites: MutableState<ActivitesPlanning>,
    enCours: MutableState<Boolean>,
    importance: MutableState<Int>,
    demandeur: MutableState<String>,
    unite: MutableState<String>,
    appareil: MutableState<String>,
    remarques: MutableState<String>,
    types: MutableState<Set<Long>>,
    equipe: MutableState<List<Pair<Long, SalariePlanning>>>,
    enregistrer: suspend (ModificationPlanning) -> Unit,
    onEnregistre: () -> Unit
) {
    // Either result may be null; the check at 77 catches this only after the date and imputation
    // checks.
    val d = versServeur(debut.value)
    val f = versServeur(fin.value)
    when {
        dateIso.value.isBlank() || dateFinIso.value.isBlank() ->
            erreur.value = "Choisissez les dates de début et de fin."
        // A plain string comparison orders the dates correctly because both use the fixed-width
        // form "AAAA-MM-JJ".
        dateFinIso.value < dateIso.value ->
            erreur.value = "La date de fin doit être le même jour ou après la date de début."
        secteur.value.nom.isBlank() -> erreur.value = "Choisissez l'imputation."
        // Once this branch is passed, d and f are non-null, so they can be compared below and
        // passed to ModificationPlanning.
        d == null || f == null -> erreur.value = "Horaire invalide (format HH:MM)."
        // On a single day, the end time must be strictly later than the start time; over several
        // days, any times are accepted.
        dateFinIso.value == dateIso.value && f <= d ->
            erreur.value = "L'heure de fin doit être après l'heure de début."
        !activites.value.colmatage && !activites.value.obturation && !activites.value.resine && !activites.value.priseDeCote ->
            erreur.value = "Cochez au moins une activité."
        else -> {
            // Clears any earlier message before the save starts.
            erreur.value = null
            enCours.value = true
            // Removing the dashes gives the dates back in "AAAAMMJJ" form, the reverse of iso.
            // Only proposed types whose id is selected are kept, in the order of typesProposes.
            val m = ModificationPlanning(
                intervention.id,
                importance.value,
                dateIso.value.replace("-", ""),
                dateFinIso.value.replace("-", ""),
                secteur.value,
                d,
                f,
                demandeur.value,
                unite.value,
                appareil.value,
                remarques.value,
                activites.value,
                typesProposes.filter { it.id in types.value },
                equipe.value
            )
            // launch returns at once, so valider ends before the save has finished.
            portee.launch {
                try {
                    enregistrer(m)
                    // onEnregistre runs only when enregistrer returns without throwing.
                    onEnregistre()
                } catch (e: Exception) {
                    // An exception with no message falls back to a generic text.
                    erreur.value = e.message ?: "Enregistrement impossible."
                } finally {
                    // Runs after both success and failure, so the form is released from its
                    // in-progress state.
                    enCours.value = false
                }
            }
        }
    }
}

private fun debutValue(debut: MutableState<String>): String = debut.value
private fun setDebut(debut: MutableState<String>, s: String) { debut.value = s }

private fun finValue(fin: MutableState<String>): String = fin.value
private fun setFin(fin: MutableState<String>, s: String) { fin.value = s }

/**
 * Activity flags; valider requires at least one of the four to be set.
 */
private fun activitesValue(activites: MutableState<ActivitesPlanning>): ActivitesPlanning = activites.value
private fun setActivites(activites: MutableState<ActivitesPlanning>, a: ActivitesPlanning) { activites.value = a }

/**
 * Selected type ids; valider turns them into TypeInterventionPlanning objects by filtering
 * typesProposes.
 */
private fun typesValue(types: MutableState<Set<Long>>): Set<Long> = types.value
private fun setTypes(types: MutableState<Set<Long>>, s: Set<Long>) { types.value = s }

private fun demandeurValue(demandeur: MutableState<String>): String = demandeur.value
private fun setDemandeur(demandeur: MutableState<String>, s: String) { demandeur.value = s }

private fun uniteValue(unite: MutableState<String>): String = unite.value
private fun setUnite(unite: MutableState<String>, s: String) { unite.value = s }

private fun appareilValue(appareil: MutableState<String>): String = appareil.value
private fun setAppareil(appareil: MutableState<String>, s: String) { appareil.value = s }

private fun remarquesValue(remarques: MutableState<String>): String = remarques.value
private fun setRemarques(remarques: MutableState<String>, s: String) { remarques.value = s }

/**
 * Team members as pairs of a Long and a SalariePlanning, passed unchanged into the modification.
 */
private fun equipeValue(equipe: MutableState<List<Pair<Long, SalariePlanning>>>): List<Pair<Long, SalariePlanning>> = equipe.value
private fun setEquipe(equipe: MutableState<List<Pair<Long, SalariePlanning>>>, e: List<Pair<Long, SalariePlanning>>) { equipe.value = e }

/**
 * Reads and writes the text of the staff search.
 */
private fun rechercheSalarieValue(rechercheSalarie: MutableState<String>): String = rechercheSalarie.value
private fun setRechercheSalarie(rechercheSalarie: MutableState<String>, s: String) { rechercheSalarie.value = s }

/**
 * Set to true by valider before the coroutine starts and back to false in its finally block.
 */
private fun enCoursValue(enCours: MutableState<Boolean>): Boolean = enCours.value
private fun setEnCours(enCours: MutableState<Boolean>, b: Boolean) { enCours.value = b }

/**
 * A null value means no error; valider clears it on the path that saves.
 */
private fun erreurValue(erreur: MutableState<String?>): String? = erreur.value
private fun setErreur(erreur: MutableState<String?>, s: String?) { erreur.value = s }
