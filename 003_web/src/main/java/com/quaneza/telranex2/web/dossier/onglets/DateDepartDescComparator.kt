/*
 * Sorts deliveries by their departure date string, in descending order.
 */
package com.quaneza.telranex2.web.dossier.onglets

import kotlin.comparisons.compareValues

/** date de départ desc. Une date absente compare comme la chaîne vide (toujours plus petite ⇒ en fin). */
class DateDepartDescComparator<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    // Reading b into da swaps the operands, which gives descending order; an element that is not a
    // LivraisonTrouvee makes the cast throw.
    val da = (b as LivraisonTrouvee).envoi.dateDepart.orEmpty()
    val db = (a as LivraisonTrouvee).envoi.dateDepart.orEmpty()
    return compareValues(da, db)
  }
}
