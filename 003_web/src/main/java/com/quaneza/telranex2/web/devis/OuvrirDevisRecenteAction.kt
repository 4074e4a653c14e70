/*
 * A no-argument callback, used by each row built in ColonneDevisItem, that passes the captured
 * DevisResume's id to viewModel.ouvrirDevis.
 */
package com.quaneza.telranex2.web.devis

import com.quaneza.telranex2.model.DevisResume
import com.quaneza.telranex2.presentation.DevisListViewModel

internal class OuvrirDevisRecenteAction(
    private val viewModel: DevisListViewModel,
    private val d: DevisResume,
) : () -> Unit {
    override fun invoke() {
        viewModel.ouvrirDevis(d.id)
    }
}
