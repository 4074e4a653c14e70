/*
 * Turns a list index into a key by applying key to items[index].
 */
package com.quaneza.telranex2.web.outils

/** Clé de l'élément à l'index donné. */
class ListeOutilsKey(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
