/*
 * Adapts an (index, item) key function into an index-only lookup over items.
 */
package com.quaneza.telranex2.web.dossier.onglets

private class ItemsIndexedKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
