/*
 * Closed set of screens the web app can show: Dossier carries an id and Atelier a ModuleAtelier.
 */
package com.quaneza.telranex2.web

import com.quaneza.telranex2.web.atelier.ModuleAtelier

internal sealed interface Ecran {
    data object Liste : Ecran
    data class Dossier(val id: Long) : Ecran
    data class Atelier(val module: ModuleAtelier) : Ecran
    data object Outils : Ecran
    data object Planning : Ecran
    data object Devis : Ecran
}
