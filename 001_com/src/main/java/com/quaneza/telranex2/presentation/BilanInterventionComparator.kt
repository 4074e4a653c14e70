/*
 * Sorts intervention reports by ascending reinjection number, first to last.
 */
package com.quaneza.telranex2.presentation

import com.quaneza.telranex2.model.BilanIntervention

/**
 * Tri des bilans par numéro de réinjection croissant (1 → N), comparaison
 * numérique.
 */
class BilanInterventionComparator : Comparator<BilanIntervention> {
    /**
     * The order comes only from compareValues on numeroReinjection.
     */
    override fun compare(e1: BilanIntervention, e2: BilanIntervention): Int =
        compareValues(e1.numeroReinjection, e2.numeroReinjection)
}
