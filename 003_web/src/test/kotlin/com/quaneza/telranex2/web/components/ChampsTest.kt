/*
 * Checks that the date and decimal input fields, and the month calendar, give their callbacks
 * values in a normalised form: an ISO date string, a parsed Double, or null. Both tests mount the
 * composables directly. They find text fields by combining the set-text action with the text
 * currently shown.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

/** Saisie dans les champs et choix d'un jour : les rappels reçoivent la valeur dans le format du champ. */
@OptIn(ExperimentalTestApi::class)
class ChampsTest {

    @Test fun `un champ decimal et un champ date transmettent la valeur saisie`() = runComposeUiTest {
        var decimal: Double? = 12.5
        var iso = ""
        setContent {
            Column {
                VChampDecimal(decimal, { decimal = it }, libelle = "Coefficient")
                VChampDate("", { iso = it }, libelle = "Date")
            }
        }
        // Key by key: each digit lands after the previous one, the mask only draws the « / ».
        val date = onNode(hasSetTextAction() and hasText("Date"))
        // The click focuses the field so that the following key input goes into it.
        date.performClick()
        "05032026".forEach { date.performTextInput(it.toString()) }
        // Typing the eight digits 05032026 as day, month and year gives the ISO string 2026-03-05
        // to the callback.
        assertEquals("2026-03-05", iso)
        onNodeWithText("05/03/2026").assertExists()
        // The value 12.5 is displayed as 12,50, with a decimal comma and two decimals. Typing
        // 1a2,75 still yields 12.75, so the stray letter does not prevent a value.
        onNode(hasSetTextAction() and hasText("12,50")).performTextReplacement("1a2,75")
        assertEquals(12.75, decimal)
        onNode(hasSetTextAction() and hasText("12.75")).performTextReplacement("")
        // An empty field reports null rather than zero.
        assertEquals(null, decimal)
    }

    @Test fun `le calendrier rend le jour choisi en ISO`() = runComposeUiTest {
        var choisi = ""
        // The calendar opens on the month of the given ISO date. Day 29 exists because 2024 is a
        // leap year, and clicking it returns the full ISO date.
        setContent { Calendrier("2024-02-10") { choisi = it } }
        onNodeWithText("Février 2024").assertExists()
        onNodeWithText("29").performClick()
        assertEquals("2024-02-29", choisi)
    }
}
