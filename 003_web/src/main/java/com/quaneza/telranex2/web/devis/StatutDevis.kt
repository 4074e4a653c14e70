/*
 * Lists the quote statuses, each with the label shown for it.
 */
package com.quaneza.telranex2.web.devis

internal enum class StatutDevis(val libelle: String) {
    DEVIS("Devis"), PRE_ACCORD("Pré-accord"), SIGNE("Att. signé"), ANNULE("Annulé")
}
