/*
 * Turns a per-element key function into a per-position one over a fixed list.
 */
package com.quaneza.telranex2.web.dossier.onglets

import com.quaneza.telranex2.model.VersionIndice

/** Clé de l'item d'indice donné : la `key` appliquée à l'élément correspondant de [items]. */
class ItemsCle(
  private val key: (VersionIndice) -> Any,
  private val items: List<VersionIndice>,
) : (Int) -> Any? {
  /**
   * An out-of-range index throws, as List.get does.
   */
  override fun invoke(index: Int): Any? = key(items[index])
}
