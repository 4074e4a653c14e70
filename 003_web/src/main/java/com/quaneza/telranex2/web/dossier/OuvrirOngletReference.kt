/*
 * Wraps a DossierViewModel as an (OngletDossier) -> Unit function object, and each invoke forwards
 * the tab to ouvrirOnglet.
 */
package com.quaneza.telranex2.web.dossier

import com.quaneza.telranex2.presentation.DossierViewModel
import com.quaneza.telranex2.presentation.OngletDossier

/** Référence de fonction vers [DossierViewModel.ouvrirOnglet]. */
internal class OuvrirOngletReference(private val receiver: DossierViewModel) : (OngletDossier) -> Unit {
    override fun invoke(onglet: OngletDossier) {
        receiver.ouvrirOnglet(onglet)
    }
}
