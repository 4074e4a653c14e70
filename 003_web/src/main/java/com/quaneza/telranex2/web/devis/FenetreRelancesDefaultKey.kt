/*
 * A key selector that returns null for every item it is given.
 */
package com.quaneza.telranex2.web.devis

object FenetreRelancesDefaultKey : (Any?) -> Any? {
  override fun invoke(it: Any?): Any? = null
}
