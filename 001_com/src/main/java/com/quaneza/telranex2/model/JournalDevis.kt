/*
 * Keeps a chronological list of quote saves under one key, capped to the newest MAX_SAUVEGARDES,
 * and round-trips it through JSON. Saves are appended with avec or merged from another journal
 * with fusion, and loading yields null on blank or unparseable text.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Journal d'un devis (clé stable) : suite chronologique des sauvegardes.
 * Conserve au plus [MAX_SAUVEGARDES] sauvegardes, les plus récentes.
 */
@Serializable
data class JournalDevis(
    val cle: String,
    val sauvegardes: List<SauvegardeDevis> = emptyList(),
) {
    val derniere: SauvegardeDevis? get() = sauvegardes.lastOrNull()

    fun avec(s: SauvegardeDevis): JournalDevis =
        copy(sauvegardes = (sauvegardes + s).takeLast(MAX_SAUVEGARDES))

    /** Fusion idempotente : ajoute uniquement les sauvegardes inédites, ordonnées par date. */
    fun fusion(autre: JournalDevis): JournalDevis {
        // Saves count as duplicates when timestamp, user and motif all match; other fields are
        // ignored.
        val cles = sauvegardes.map { Triple(it.horodatage, it.utilisateur, it.motif) }.toSet()
        val ajout = autre.sauvegardes.filter { Triple(it.horodatage, it.utilisateur, it.motif) !in cles }
        if (ajout.isEmpty()) return this
        // Sorting before trimming makes the cap drop the oldest: 299 saves plus 3 new keeps the
        // latest 300.
        return copy(sauvegardes = (sauvegardes + ajout).sortedBy { it.horodatage }.takeLast(MAX_SAUVEGARDES))
    }

    fun versJson(): String = json.encodeToString(serializer(), this)

    companion object {
        const val MAX_SAUVEGARDES = 300

        private val json = Json {
            ignoreUnknownKeys = true
            // Properties left at their default values are omitted from the JSON.
            encodeDefaults = false
        }

        fun depuisJson(texte: String?): JournalDevis? =
            texte?.takeIf { it.isNotBlank() }?.let {
                // Malformed JSON gives null instead of throwing.
                runCatching { json.decodeFromString(serializer(), it) }.getOrNull()
            }
    }
}
