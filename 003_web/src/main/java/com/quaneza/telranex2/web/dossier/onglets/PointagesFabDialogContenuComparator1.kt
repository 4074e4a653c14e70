/*
 * Gives the same descending order on the Int as the other comparator, and pairs with equal Ints
 * compare as equal whatever their String.
 */
package com.quaneza.telranex2.web.dossier.onglets

class PointagesFabDialogContenuComparator1 : Comparator<Pair<String, Int>> {
    override fun compare(a: Pair<String, Int>, b: Pair<String, Int>) =
        compareValues(b.second, a.second) // décroissant, mais insertion stable à égalité
}
