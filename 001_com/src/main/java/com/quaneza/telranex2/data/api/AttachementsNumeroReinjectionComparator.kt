/*
 * Orders attachments by ascending numeroReinjection; compareValues puts a null value before any
 * non-null one.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.Attachement

class AttachementsNumeroReinjectionComparator : Comparator<Attachement> {
    override fun compare(a: Attachement, b: Attachement): Int {
        return compareValues(a.numeroReinjection, b.numeroReinjection)
    }
}
