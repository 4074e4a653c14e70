/*
 * Prices a taxi fare from a purchase cost by first adding the fuel surcharge percentage and then
 * applying the profitability coefficient, rounding to two decimals after each step. It also
 * normalises free text for comparison and formats optional amounts for display.
 */
package com.quaneza.telranex2.web.dossier.onglets

import com.quaneza.telranex2.web.components.formatMonetaire
import kotlin.math.roundToLong

// --- Calcul ----------------------------------------------------------------

private const val COEF_DEFAUT = 1.3          // rentabilité par défaut
/**
 * A percentage, divided by 100 before use: a purchase of 100 becomes 112.47, and with the 1.3
 * coefficient sells at 146.21.
 */
private const val SURCHARGE_DEFAUT = 12.47   // % carburant par défaut

/** Arrondi à 2 décimales. */
internal fun arrondi2(v: Double): Double = (v * 100).roundToLong() / 100.0

/** Achat majoré de la surcharge carburant (%). */
internal fun avecCarburant(achat: Double, surcharge: Double): Double = arrondi2(achat * (1 + surcharge / 100))

/** Prix de vente : achat + carburant, puis rentabilité. */
internal fun vente(achat: Double, surcharge: Double, coef: Double): Double = arrondi2(avecCarburant(achat, surcharge) * coef)

// --- Parsing ---------------------------------------------------------------

/** Normalise un texte : minuscules, sans accents ni ponctuation, espaces compressés. */
internal fun normaliser(t: String): String {
    // Lowercasing comes before the mapping, so capitals such as 'É' also reduce to 'e'.
    val sans = t.lowercase()
        .map { c ->
            when (c) {
                'à', 'â', 'ä' -> 'a'
                'é', 'è', 'ê', 'ë' -> 'e'
                'î', 'ï' -> 'i'
                'ô', 'ö' -> 'o'
                'ù', 'û', 'ü' -> 'u'
                'ç' -> 'c'
                'ÿ' -> 'y'
                '\'', '’', '-', '.', '_' -> ' '
                else -> c
            }
        }
        .joinToString("")
    // Splitting on single spaces and dropping empty pieces trims the ends and collapses runs, so
    // "Saint-Étienne ." becomes "saint etienne". Tabs are kept as they are.
    return sans.split(' ').filter { it.isNotEmpty() }.joinToString(" ")
}

/** Affichage en euros, avec « — » si le montant est absent. */
internal fun euros(v: Double?): String = v?.let { formatMonetaire(it) } ?: "—"
