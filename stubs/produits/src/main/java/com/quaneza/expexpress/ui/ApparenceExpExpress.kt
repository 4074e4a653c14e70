// Stand-in for the maker's shipping module appearance hook:
// the host hands in its own light/dark choice.
package com.quaneza.expexpress.ui

object ApparenceExpExpress {
    private var fournisseur: () -> Boolean = { false }

    /** Branche le choix clair/sombre de l'application hôte. */
    fun setSombre(f: () -> Boolean) {
        fournisseur = f
    }

    /** true en thème sombre (lu dans une composition, il la suit). */
    val sombre: Boolean get() = fournisseur()
}
