// Stand-in for the maker's workshop stock server client:
// the server can't be had, so the stock lives in memory, starting from the data file ccpu.csv
// (resource next to this class). Saved items are kept; new items get the next free id.
package com.quaneza.atelierpresto.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import com.quaneza.atelierpresto.model.PieceJointe
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.StatutCommande
import com.quaneza.atelierpresto.model.TigeEcrouItem
import com.quaneza.atelierpresto.model.ToleCategory
import com.quaneza.atelierpresto.model.ToleItem

object CcpuApi {
    private val toles = mutableListOf<ToleItem>()
    private val tiges = mutableListOf<TigeEcrouItem>()
    private val commandes = mutableListOf<CommandeFournisseur>()
    /** Bons (certificats) joints à chaque article, par id. */
    private val bons = mutableMapOf<String, List<PieceJointe>>()
    private var dernierId = 0L

    /** Nombre d'appels en cours (suivi par le spinner global). */
    var appelsEnCours by mutableIntStateOf(0)
        private set

    init {
        CcpuApi::class.java.getResourceAsStream("ccpu.csv")!!.bufferedReader(Charsets.UTF_8).useLines { lignes ->
            lignes.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { ligne ->
                val c = ligne.split(';')
                when (c[0]) {
                    "TOLE" -> toles += ToleItem(c[1], SiteImputation.valueOf(c[2]), c[3], c[4], c[5].toInt(),
                        ToleCategory.valueOf(c[6]), c[7].toBoolean())
                    "TIGE" -> tiges += TigeEcrouItem(c[1], SiteImputation.valueOf(c[2]), c[3], c[4], NuanceTigeEcrou.valueOf(c[5]))
                    "COMMANDE" -> commandes += CommandeFournisseur(c[1], c[2], c[3], c[4], c[5].toInt(), StatutCommande.valueOf(c[6]))
                }
                dernierId = maxOf(dernierId, c[1].toLong())
            }
        }
    }

    private suspend fun <T> appel(bloc: () -> T): T {
        appelsEnCours++
        try {
            return synchronized(this) { bloc() }
        } finally {
            appelsEnCours--
        }
    }

    private fun nouvelId() = (++dernierId).toString()

    suspend fun listToles(site: SiteImputation): List<ToleItem> = appel { toles.filter { it.site == site } }

    suspend fun listTigesEcrous(site: SiteImputation): List<TigeEcrouItem> = appel { tiges.filter { it.site == site } }

    suspend fun listeCommandesFournisseurs(): List<CommandeFournisseur> = appel { commandes.toList() }

    /** Enregistre [tole] (création si son id est vide ou inconnu) avec ses bons ; rend la tôle enregistrée. */
    suspend fun saveTole(tole: ToleItem, bons: List<PieceJointe>): ToleItem = appel {
        val i = toles.indexOfFirst { it.id == tole.id && tole.id.isNotBlank() }
        val enregistree = if (i >= 0) tole.also { toles[i] = it } else tole.copy(id = nouvelId()).also { toles += it }
        if (bons.isNotEmpty()) this.bons[enregistree.id] = bons
        enregistree
    }

    /** Enregistre [tige] (création si son id est vide ou inconnu) avec son bon éventuel. */
    suspend fun saveTigeEcrou(tige: TigeEcrouItem, bon: PieceJointe?): TigeEcrouItem = appel {
        val i = tiges.indexOfFirst { it.id == tige.id && tige.id.isNotBlank() }
        val enregistree = if (i >= 0) tige.also { tiges[i] = it } else tige.copy(id = nouvelId()).also { tiges += it }
        if (bon != null) bons[enregistree.id] = listOf(bon)
        enregistree
    }

    /** Identifiant serveur de [tige], ou null si elle n'est pas enregistrée. */
    fun apiIdOf(tige: TigeEcrouItem): Long? = synchronized(this) {
        tige.id.takeIf { id -> id.isNotBlank() && tiges.any { it.id == id } }?.toLongOrNull()
    }
}
