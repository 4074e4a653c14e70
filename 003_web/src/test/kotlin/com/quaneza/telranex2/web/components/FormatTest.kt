/*
 * Plain unit tests, with no composition, of the text helpers used by the components. They cover
 * French money and decimal formatting and parsing, hour normalisation, conversion between ISO and
 * dd/MM/yyyy dates, and day counts since 1970-01-01 with their labels. Each assertion pins one
 * case of a rule, including the empty and invalid inputs that must give an empty string or null.
 */
package com.quaneza.telranex2.web.components

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Les règles de Format.kt : montants, décimaux, heures, dates ISO ↔ fr, jours. */
class FormatTest {

    @Test fun `montants et decimaux a la francaise, vide et invalide donnent vide ou null`() {
        // Thousands are separated by U+202F and the decimal mark is a comma. There are two
        // decimals, so .891 becomes ,89, followed by a space and the euro sign.
        assertEquals("1\u202F234\u202F567,89 \u20AC", formatMonetaire(1234567.891))
        assertEquals("-0,50 \u20AC", formatMonetaire(-0.5))
        assertEquals("", formatMonetaire(null))
        // -0.004 rounds to zero, and the result carries no minus sign.
        assertEquals("0,00", formatDecimal(-0.004))
        // With zero decimals, 2.5 gives 3: the half is rounded up, not to the even neighbour.
        assertEquals("3", formatDecimal(2.5, 0))
        // Surrounding and inner spaces are ignored and the comma is read as the decimal mark.
        // Blank text or trailing junk gives null.
        assertEquals(1234.5, parseDecimal(" 1 234,5 "))
        assertNull(parseDecimal("   "))
        assertNull(parseDecimal("12,5x"))
    }

    @Test fun `heures normalisees en HH MM`() {
        assertEquals("09:35", normaliserHeure("9h35"))
        assertEquals("09:35", normaliserHeure("935"))
        assertEquals("09:00", normaliserHeure("9"))
        // Minutes above 59 carry into the hour: 9:75 is 9 h plus 75 min, which is 10:15.
        assertEquals("10:15", normaliserHeure("9:75"))
        assertEquals("", normaliserHeure("  "))
    }

    @Test fun `dates ISO et francaises, dates incompletes ou hors bornes refusees`() {
        assertEquals("01/02/2024", isoVersFr("2024-02-01"))
        // An incomplete ISO date comes back unchanged instead of being refused.
        assertEquals("2024-02", isoVersFr("2024-02"))
        // A one-digit day or month is zero-padded. A two-digit year or day 32 gives null.
        assertEquals("2024-02-01", frVersIso("1/2/2024"))
        assertNull(frVersIso("12/0"))
        assertNull(frVersIso("32/01/2024"))
        assertNull(frVersIso("01/02/24"))
        assertNull(frVersIso(""))
    }

    @Test fun `jours depuis l'epoque, aller-retour et libelles de jour`() {
        assertEquals(0L, joursDepuisEpoch("1970-01-01"))
        assertEquals(-1L, joursDepuisEpoch("1969-12-31"))
        // 1970 to 1999 is 30 years with 7 leap years, so 10957 days. Adding 31 days for January
        // and 29 for February 2000 gives 11017.
        assertEquals(11017L, joursDepuisEpoch("2000-03-01"))
        assertEquals("2024-02-29", isoDepuisJours(19782))
        (-800L..800L step 7).forEach { assertEquals(it * 61, joursDepuisEpoch(isoDepuisJours(it * 61))) }
        assertNull(joursDepuisEpoch("2024-02"))
        assertNull(joursDepuisEpoch("2024-xx-01"))
        assertEquals("Aujourd'hui", libelleJour(isoAujourdhui()))
        assertEquals("Hier", libelleJour(isoDepuisJours(aujourdhuiEnJours() - 1)))
        // Day 0 was a Thursday. Text that is not a date gets the fallback label.
        assertEquals("Jeudi 1 janvier 1970", libelleJour("1970-01-01"))
        assertEquals("Date inconnue", libelleJour("hier"))
    }
}
