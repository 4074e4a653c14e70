/*
 * A reusable no-argument callback that, when invoked, passes the id of the captured DevisResume to
 * viewModel.selectionner.
 */
package com.quaneza.telranex2.web.devis

import com.quaneza.telranex2.model.DevisResume
import com.quaneza.telranex2.presentation.DevisListViewModel

internal class SelectionnerDevisRecenteAction(
    private val viewModel: DevisListViewModel,
    private val d: DevisResume,
) : () -> Unit {
    override fun invoke() {
        viewModel.selectionner(d.id)
    }
}
