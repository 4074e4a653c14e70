/*
 * Returns null for every index, though reading items still throws out of range.
 */
package com.quaneza.telranex2.web.dossier.onglets

private class ItemsIndexedContentType(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
