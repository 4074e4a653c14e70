/*
 * Helpers for the travel dialog of a job file. Numeric settings are stored as text through the
 * shared load and save calls under the keys below, and are parsed back to doubles. Durations,
 * distances and plain numbers are built by trimming the euro suffix off the money formatter's
 * output. Each route gets a colour cycled from a palette, tolls follow the vehicle class, and each
 * agency maps to a start address.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.ui.graphics.Color
import com.quaneza.atelierpresto.loadSetting
import com.quaneza.atelierpresto.saveSetting
import com.quaneza.telranex2.data.api.COULEURS_TRAJETS
import com.quaneza.telranex2.model.Itineraire
import com.quaneza.telranex2.web.components.formatMonetaire
import kotlin.math.roundToLong

// Clés de persistance (via settings partagés du socle).
private const val CLE_ADRESSE = "deplacement.adresse."
/**
 * Like the address key, this ends with a dot, so a suffix is added to it; the keys below are used
 * whole.
 */
private const val CLE_CONSO = "deplacement.conso."
private const val CLE_CARBURANT = "deplacement.prix_carburant"
private const val CLE_ESSENCE = "deplacement.prix_essence"
private const val CLE_TAUX = "deplacement.taux_horaire"
private const val CLE_VEHICULE = "deplacement.vehicule"

// Prix par défaut du carburant et de l'essence (€/L).
private const val CARBURANT_DEFAUT = 1.75
private const val ESSENCE_DEFAUT = 1.80

/** Péages à appliquer selon le véhicule : Master utilise la classe 2, sinon la classe 1. */
internal fun Itineraire.peagesPour(v: Vehicule): Double? =
    if (v == Vehicule.MASTER) peagesClasse2 else peages

/**
 * Returns null when the stored text does not parse as a number.
 */
internal fun reel(cle: String): Double? = loadSetting(cle)?.toDoubleOrNull()
/**
 * A null value is saved as empty text, which reel cannot parse, so it reads back as null.
 */
internal fun garder(cle: String, v: Double?) = saveSetting(cle, v?.toString().orEmpty())

/** Durée exprimée « 7 h 23 » ou « 47 min ». */
internal fun duree(secondes: Double): String {
    // Rounds to the nearest minute, so 89 s gives 1 min.
    val min = (secondes / 60).roundToLong()
    // Example: 26580 s is 443 min, giving "7 h 23"; 3660 s is 61 min, giving "1 h 01" because the
    // minutes are padded to two digits.
    return if (min < 60L) "$min min" else "${min / 60} h ${(min % 60).toString().padStart(2, '0')}"
}

/** Distance : km sans décimale. */
internal fun km(metres: Double): String =
    formatMonetaire(metres / 1000).removeSuffix(" \u20ac").substringBefore(',') + " km"

/** Nombre formaté comme formatMonetaire, mais sans le symbole €. */
internal fun nombre(v: Double): String = formatMonetaire(v).removeSuffix(" \u20ac").trim()

/** Teinte du n-ième trajet, prise en boucle dans COULEURS_TRAJETS. */
internal fun couleurTrajet(n: Int): Color =
    Color(("ff" + COULEURS_TRAJETS[n % COULEURS_TRAJETS.size]).toLong(16))

/** Adresse de départ de chaque agence (point de départ des calculs). */
internal val DEPART_AGENCE: Map<String, String> = mapOf(
    "saint romain" to "Saint-Romain-de-Colbosc, France",
    "paris" to "Paris, France",
    "bazas" to "Bazas, France",
    "marseille" to "Marseille, France",
    "lyon" to "Lyon, France",
    "saint pol sur mer" to "Saint-Pol-sur-Mer, Dunkerque, France",
)

/** Partie entière d'un nombre formaté. */
internal fun entier(v: Double): String = nombre(v).substringBefore(',')
