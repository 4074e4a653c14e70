/*
 * Groups courier trips by fuel surcharge percentage, passed through arrondi2. For example, 110
 * with fuel over 100 without gives about 10.
 */
package com.quaneza.telranex2.web.dossier.onglets

import com.quaneza.telranex2.model.CourseCoursier
import kotlin.collections.Grouping

private class TaxiExpressGrouping(private val source: Iterable<CourseCoursier>) :
    Grouping<CourseCoursier, Double> {
    override fun sourceIterator(): Iterator<CourseCoursier> = source.iterator()
    override fun keyOf(element: CourseCoursier) = arrondi2((element.achatAvecCarburant / element.achatHorsCarburant - 1) * 100)
}
