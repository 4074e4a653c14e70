/*
 * Shows every module except ACCUEIL as a scrollable column of tiles, marking the active one and
 * passing taps to onModule.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Colonne des modules, défilable. */
@Composable
private fun BoxWithConstraintsScope.BarreLateraleModules(
    moduleActif: Module,
    onModule: (Module) -> Unit,
) {
    // Because heightIn(min = maxHeight) follows verticalScroll, the column is at least as tall as
    // the enclosing box. SpaceEvenly spreads the tiles over that height when they fit, and
    // scrolling takes over when they do not.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .heightIn(min = maxHeight)
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Tiles follow the declaration order of Module.entries. Each click lambda is remembered
        // per onModule and module pair, so it stays the same across recompositions unless either
        // changes.
        Module.entries.filter { it != Module.ACCUEIL }.forEach { m ->
            TuileModule(
                m = m,
                actif = m == moduleActif,
                onClick = remember(onModule, m) { { onModule(m) } },
            )
        }
    }
}
