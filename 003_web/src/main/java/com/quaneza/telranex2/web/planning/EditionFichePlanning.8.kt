/*
 * Holds planning-sheet edit state in MutableState holders and changes it through small helpers
 * that read the current value, build a replacement and write it back with the matching setter.
 * Activity flags change by data-class copy, keeping the other fields, while intervention types are
 * a set of ids toggled by chips.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quaneza.telranex2.model.ActivitesPlanning
import com.quaneza.telranex2.model.TypeInterventionPlanning
import com.quaneza.telranex2.web.theme.Pro

// Second field of ActivitesPlanning, the other fields are kept as they are.
private fun updateActivitesOption1(activites: MutableState<ActivitesPlanning>, coche: Boolean) {
    // One read feeds all three kept fields, so they come from the same snapshot.
    val courant = getActivites(activites)
    setActivites(
        activites,
        courant.copy(courant.component1(), coche, courant.component3(), courant.component4()),
    )
}

private fun updateActivitesOption2(activites: MutableState<ActivitesPlanning>, coche: Boolean) {
    // Only incinerables changes; copy keeps every other field.
    setActivites(activites, getActivites(activites).copy(incinerables = coche))
}

private fun updateActivitesOption3(activites: MutableState<ActivitesPlanning>, coche: Boolean) {
    setActivites(activites, getActivites(activites).copy(nonIncinerables = coche))
}

// One checkable chip per proposed intervention type; clicking toggles its id in the selection.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.TypeChips(
    typesProposes: List<TypeInterventionPlanning>,
    types: MutableState<Set<Long>>,
) {
    typesProposes.forEach { type ->
        val coche = getTypes(types).contains(type.id)
        // The chip's checked state comes from the set as it was when the chip was composed.
        Pastille(
            libelle = type.designation,
            active = coche,
            couleur = Pro.primaire,
            avecCoche = true,
            onClick = {
                setTypes(types, if (coche) getTypes(types) - type.id else getTypes(types) + type.id)
            },
        )
    }
}

private fun designationType(type: TypeInterventionPlanning): CharSequence = type.designation

/**
 * Forwards unchanged to the setter.
 */
private fun updateDemandeur(demandeur: MutableState<String>, valeur: String) {
    setDemandeur(demandeur, valeur)
}

private fun updateUnite(unite: MutableState<String>, valeur: String) {
    setUnite(unite, valeur)
}

private fun updateAppareil(appareil: MutableState<String>, valeur: String) {
    setAppareil(appareil, valeur)
}

private fun updateRemarques(remarques: MutableState<String>, valeur: String) {
    setRemarques(remarques, valeur)
}
