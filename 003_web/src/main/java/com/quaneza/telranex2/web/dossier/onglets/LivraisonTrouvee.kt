/*
 * Bundles one found shipment with its delivery figures; the getters below pick each display field.
 */
package com.quaneza.telranex2.web.dossier.onglets

import com.quaneza.expexpress.geodis.EnvoiDetail
import com.quaneza.expexpress.geodis.EnvoiSimple

/**
 * Une livraison Geodis trouvée : l'[envoi] et son [detail] éventuel. Récépissé et destinataire
 * sont pris dans le détail s'il les porte, sinon dans l'envoi.
 */
internal data class LivraisonTrouvee(
  val envoi: EnvoiSimple,
  val detail: EnvoiDetail?,
  val departement: Int?,
  val poidsKg: Int?,
  val achat: Double?,
  val probleme: String?,
) {
  /**
   * Computed on every read; falls back to envoi when detail is null or its noRecepisse is null.
   */
  val recepisse: String? get() = detail?.noRecepisse ?: envoi.noRecepisse
  /**
   * A null destinataire in detail also falls back to the envoi field.
   */
  val ville: String? get() = detail?.destinataire?.ville ?: envoi.villeDest
  val codePostal: String? get() = detail?.destinataire?.codePostal ?: envoi.codePostalDest
  val nomDest: String? get() = detail?.destinataire?.nom ?: envoi.nomDest
}
