/*
 * A no-argument callback that calls viewModel.effacerCriteres each time it is invoked.
 */
package com.quaneza.telranex2.web.devis

import com.quaneza.telranex2.presentation.DevisListViewModel

internal class EffacerCriteresAction(
    private val viewModel: DevisListViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.effacerCriteres()
    }
}
