/*
 * Key-value storage contract for journals kept as JSON strings.
 */
package com.quaneza.telranex2.web.dossier.onglets

interface StockageJournaux {
    fun lire(cle: String): String?
    fun ecrire(cle: String, json: String)
    fun supprimer(cle: String)
}
