/*
 * Place names compared loosely: normaliserLieu gives the key used to match a saved site or a
 * commune name, and ALIAS_SITES maps the key of a site that is not a commune to the commune to
 * search instead.
 */
package com.quaneza.telranex2.data.api

import java.text.Normalizer

/**
 * Minuscules, sans accents, tirets, apostrophes et autre ponctuation remplacés par des espaces,
 * espaces compressés : « Bourg-en-Bresse » → « bourg en bresse ».
 */
fun normaliserLieu(s: String): String =
    Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .replace(Regex("[^a-z0-9]+"), " ")
        .trim()

/**
 * Sites industriels dont le nom n'est pas celui d'une commune : clé normalisée du site → commune
 * à rechercher.
 */
val ALIAS_SITES: Map<String, String> = mapOf(
    "lavera" to "Martigues",
    "la mede" to "Châteauneuf-les-Martigues",
    "notre dame de gravenchon" to "Port-Jérôme-sur-Seine",
    "gravenchon" to "Port-Jérôme-sur-Seine",
    "mardyck" to "Dunkerque",
)
