/*
 * A no-argument callback, used by each card built in GrilleDevisItem, that passes the captured
 * DevisResume's id to viewModel.ouvrirDevis.
 */
package com.quaneza.telranex2.web.devis

import com.quaneza.telranex2.model.DevisResume
import com.quaneza.telranex2.presentation.DevisListViewModel

internal class OuvrirDevisCarteAction(
    private val viewModel: DevisListViewModel,
    private val d: DevisResume,
) : () -> Unit {
    override fun invoke() {
        viewModel.ouvrirDevis(d.id)
    }
}
