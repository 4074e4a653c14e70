/*
 * Keeps the devis journals as files, one per key, under a folder of the Telranex data folder.
 */
package com.quaneza.telranex2

import com.quaneza.telranex2.web.dossier.onglets.StockageJournaux
import java.io.File

/** Journaux de devis stockés sur disque : un fichier JSON par clé dans [dossier]. */
class StockageFichiers(private val dossier: File) : StockageJournaux {
    private fun fichier(cle: String) = File(dossier, "$cle.json")

    override fun lire(cle: String): String? = fichier(cle).takeIf { it.isFile }?.readText()

    override fun ecrire(cle: String, json: String) {
        dossier.mkdirs()
        fichier(cle).writeText(json)
    }

    override fun supprimer(cle: String) {
        fichier(cle).delete()
    }
}
