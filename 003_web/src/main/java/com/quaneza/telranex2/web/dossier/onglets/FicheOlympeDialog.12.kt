/*
 * Builds a list field's dropdown entries, one per option; choosing one reports its index to the
 * caller, then closes the menu through the shared open flag.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// This file shows part of the top-level functions of FicheOlympeDialog.kt: the dropdown menu items
// of the list field, one per option, each closing the menu and reporting its choice.
// Listed members used here, declared in other parts:
// @Composable private fun champListeOptionText(o: String)

@Composable
private fun ColumnScope.champListeMenuItems(
    options: List<String>,
    onChoix: (Int) -> Unit,
    ouvert: MutableState<Boolean>,
) {
    // Indices, not strings, are reported, so duplicate options stay distinct; an empty list shows
    // no entries.
    options.forEachIndexed { i, o ->
        DropdownMenuItem(text = { champListeOptionText(o) }, onClick = { onChoix(i); ouvert.value = false })
    }
}
