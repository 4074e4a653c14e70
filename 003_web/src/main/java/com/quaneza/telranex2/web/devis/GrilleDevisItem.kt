/*
 * Draws one card of a lazy grid of DevisResume by reading the item at the given index and flagging
 * it as selected when its id equals the selection in state. It then passes CarteDevis an open
 * callback that is remembered per viewModel and item.
 */
package com.quaneza.telranex2.web.devis

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.quaneza.telranex2.model.DevisResume
import com.quaneza.telranex2.presentation.DevisListViewModel

class GrilleDevisItem(
  private val items: List<DevisResume>,
  private val viewModel: DevisListViewModel,
  private val state: State<EcranDevisState>,
) {
  @Composable
  fun LazyGridItemScope.Content(index: Int) {
    val d = items[index]
    val z = d.id == state.value.selection
    val ouvrir = remember(viewModel, d) { OuvrirDevisCarteAction(viewModel, d) }
    CarteDevis(d, z, ouvrir)
  }
}
