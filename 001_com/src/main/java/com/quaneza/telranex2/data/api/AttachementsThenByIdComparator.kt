/*
 * Adds an id tie-break to any attachment comparator, such as
 * AttachementsNumeroReinjectionComparator.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.Attachement

class AttachementsThenByIdComparator(
    private val previous: Comparator<Attachement>
) : Comparator<Attachement> {
    override fun compare(a: Attachement, b: Attachement): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // Reached only when previous returns 0, so equal attachments still get a fixed order.
            compareValues(a.id, b.id)
        }
    }
}
