/*
 * Turns a per-element content-type function into a per-position one over a fixed list; the result
 * may be null.
 */
package com.quaneza.telranex2.web.dossier.onglets

import com.quaneza.telranex2.model.VersionIndice

/** Type de contenu de l'item d'indice donné : le `contentType` appliqué à l'élément correspondant de [items]. */
class ItemsTypeContenu(
  private val contentType: (VersionIndice) -> Any?,
  private val items: List<VersionIndice>,
) : (Int) -> Any? {
  /**
   * An out-of-range index throws.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
