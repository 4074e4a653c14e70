// Stand-in for the maker's date helpers: ISO dates
// (yyyy-MM-dd) to and from days since 1970-01-01, like isoDepuisJours/joursDepuisEpoch of
// the project's components/Format.kt.
package com.quaneza.expexpress.data

import java.time.LocalDate

/** Date ISO du jour [jours] (0 = 1970-01-01). */
fun dateIsoDepuisJours(jours: Long): String = LocalDate.ofEpochDay(jours).toString()

/** Jours depuis 1970-01-01 pour une date ISO ; null si elle ne se lit pas. */
fun joursDepuisDateIso(iso: String): Long? =
    runCatching { LocalDate.parse(iso.trim().take(10)).toEpochDay() }.getOrNull()
