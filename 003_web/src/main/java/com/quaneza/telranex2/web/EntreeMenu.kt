package com.quaneza.telranex2.web

/**
 * Une entrée du menu déroulant de l'écran liste. Un nœud sans [enfants] est un
 * élément cliquable ; [code] identifie l'action à exécuter.
 */
class EntreeMenu(val libelle: String, val enfants: List<EntreeMenu> = emptyList(), code: String? = null) {
    /** Identifiant de l'action (par défaut le libellé). */
    val code: String = code ?: libelle
}
