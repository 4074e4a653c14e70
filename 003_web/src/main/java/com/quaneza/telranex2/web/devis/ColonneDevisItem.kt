/*
 * Draws one row of a lazy list of DevisResume by reading the item at the given index and flagging
 * it as selected when its id equals the selection held in state. It then passes LigneRecente a
 * select callback and an open callback.
 */
package com.quaneza.telranex2.web.devis

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.quaneza.telranex2.model.DevisResume
import com.quaneza.telranex2.presentation.DevisListViewModel

class ColonneDevisItem(
  private val items: List<DevisResume>,
  private val viewModel: DevisListViewModel,
  private val state: State<EcranDevisState>,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    val d = items[index]
    val z = d.id == state.value.selection
    // Both callbacks are keyed on viewModel and d, so the same objects are reused across
    // recompositions until either of those changes.
    val selectionner = remember(viewModel, d) { SelectionnerDevisRecenteAction(viewModel, d) }
    val ouvrir = remember(viewModel, d) { OuvrirDevisRecenteAction(viewModel, d) }
    LigneRecente(d, z, selectionner, ouvrir)
  }
}
