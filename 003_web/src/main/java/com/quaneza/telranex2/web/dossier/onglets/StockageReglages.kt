/*
 * Backs journal storage with the app's settings functions and prefixes each key, so cle "A1"
 * becomes "telranex.journal-devis.A1".
 */
package com.quaneza.telranex2.web.dossier.onglets

import com.quaneza.atelierpresto.loadSetting
import com.quaneza.atelierpresto.saveSetting

internal object StockageReglages : StockageJournaux {
    // Le préfixe distingue les journaux des autres réglages.
    private fun k(cle: String) = "telranex.journal-devis.${cle}"
    override fun lire(cle: String): String? = loadSetting(k(cle))
    override fun ecrire(cle: String, json: String) = saveSetting(k(cle), json)
    /**
     * Deletion writes an empty string under the prefixed key.
     */
    override fun supprimer(cle: String) = saveSetting(k(cle), "")
}
