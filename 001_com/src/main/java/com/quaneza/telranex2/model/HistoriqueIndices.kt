/*
 * Keeps a per-document history of saved index versions, each holding a Devis snapshot, and
 * round-trips it through JSON. avec and fusion both leave at most one entry per index, sorted by
 * index, which is what version and dernierIndice rely on.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Historique des indices d'un document : un [VersionIndice] par indice enregistré
 * (1, 2, 3 …).
 */
@Serializable
data class HistoriqueIndices(
    val numero: String,
    val versions: List<VersionIndice> = emptyList()
) {
    /** Le plus grand entre [actuel] et l'indice le plus élevé connu. */
    fun dernierIndice(actuel: Int): Int =
        maxOf(actuel, versions.maxOfOrNull { it.indice } ?: 0)

    /** Ajoute (ou remplace) une version pour [d], tri croissant par indice. */
    fun avec(d: Devis, horodatage: Long, utilisateur: String): HistoriqueIndices {
        // Removing any entry with the same index first means re-saving index 2 replaces it rather
        // than adding a duplicate.
        val sans = versions.filter { it.indice != d.indice }
        return copy(versions = (sans + VersionIndice(d.indice, horodatage, utilisateur, d))
            .sortedBy { it.indice })
    }

    /** Fusion de deux historiques : par indice, la version la plus récente l'emporte. */
    fun fusion(autre: HistoriqueIndices): HistoriqueIndices =
        copy(
            versions = (versions + autre.versions)
                .groupBy { it.indice }
                .map { (_, v) -> v.maxBy { it.horodatage } }
                .sortedBy { it.indice }
        ).let { if (it.versions == versions) this else it }

    fun versJson(): String = json.encodeToString(HistoriqueIndices.serializer(), this)

    fun version(indice: Int): VersionIndice? = versions.firstOrNull { it.indice == indice }

    companion object {
        /**
         * Unknown keys are ignored so JSON with extra fields still decodes; defaults are not
         * written, so an empty versions list is omitted.
         */
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
        /**
         * Null, blank or undecodable text yields null instead of throwing.
         */
        fun depuisJson(texte: String?): HistoriqueIndices? =
            if (texte.isNullOrBlank()) null
            else runCatching { json.decodeFromString(HistoriqueIndices.serializer(), texte) }.getOrNull()
    }
}
