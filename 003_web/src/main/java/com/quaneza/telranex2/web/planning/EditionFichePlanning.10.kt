/*
 * Two private handlers update Compose state for a planning sheet: one stores the typed search
 * text, the other adds a picked employee to the team and clears the search.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.runtime.MutableState
import com.quaneza.telranex2.model.SalariePlanning

/** Met à jour le texte de recherche de salarié saisi dans la fiche. */
private fun onRechercheSalarieChange(rechercheSalarie: MutableState<String>, it: String) {
    rechercheSalarie.value = it
}

/** Ajoute un salarié choisi à l'équipe de la fiche, avec le code 0, puis vide la
 *  recherche. */
private fun onSalarieAjoute(
    s: SalariePlanning,
    equipe: MutableState<List<Pair<Long, SalariePlanning>>>,
    rechercheSalarie: MutableState<String>,
) {
    // A new list is assigned so Compose sees the change, and an employee already in the team is
    // appended again.
    equipe.value = equipe.value + (0L to s)
    rechercheSalarie.value = ""
}
