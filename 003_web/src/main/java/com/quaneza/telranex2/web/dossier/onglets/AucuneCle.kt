/*
 * Content-type function that returns null whatever item it receives.
 */
package com.quaneza.telranex2.web.dossier.onglets

/** Type de contenu par défaut des items : aucun (null). */
object AucuneCle : (Any?) -> Any? {
  override fun invoke(it: Any?): Any? = null
}
