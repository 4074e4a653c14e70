/*
 * Orders TigeEcrou items by ascending id; equal ids compare as 0.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.TigeEcrou

class TigeEcrouByIdComparator : Comparator<TigeEcrou> {
    override fun compare(a: TigeEcrou, b: TigeEcrou): Int {
        return compareValues(a.id, b.id)
    }
}
