/*
 * Sorts journal events newest first. Comparing b's date against a's reverses the ascending order
 * that compareValues gives.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.EvenementJournal

class EvenementJournalByDateDescendingComparator : Comparator<EvenementJournal> {
    override fun compare(a: EvenementJournal, b: EvenementJournal): Int {
        return compareValues(b.date, a.date)
    }
}
