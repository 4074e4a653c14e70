/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.quaneza.telranex2.web.outils

/** Type de contenu par défaut : aucun. */
object ListeOutilsSansTypeContenu : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
