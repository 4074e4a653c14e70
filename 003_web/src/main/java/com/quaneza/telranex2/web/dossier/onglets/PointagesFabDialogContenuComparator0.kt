/*
 * Sorts pairs by their Int, highest first, so ("b", 5) comes before ("a", 2); the String is never
 * consulted.
 */
package com.quaneza.telranex2.web.dossier.onglets

class PointagesFabDialogContenuComparator : Comparator<Pair<String, Int>> {
    override fun compare(a: Pair<String, Int>, b: Pair<String, Int>) =
        compareValues(b.second, a.second) // décroissant, insertion stable à égalité
}
