/*
 * Orders Tole items by ascending id, using compareValues.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.Tole

class ToleByIdComparator : Comparator<Tole> {
    override fun compare(a: Tole, b: Tole): Int {
        return compareValues(a.id, b.id)
    }
}
