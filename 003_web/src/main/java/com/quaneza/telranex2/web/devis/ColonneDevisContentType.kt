/*
 * Turns a per-item content-type function into an index-based one, so contentType receives
 * items[index] rather than the index.
 */
package com.quaneza.telranex2.web.devis

class ColonneDevisContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
