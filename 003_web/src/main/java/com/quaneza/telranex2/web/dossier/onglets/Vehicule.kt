/*
 * Enumerates vehicle kinds, each with a display label, a default consumption figure and a gazole
 * flag.
 */
package com.quaneza.telranex2.web.dossier.onglets

internal enum class Vehicule(val libelle: String, val consoDefaut: Double, val gazole: Boolean) {
    PARTICULIER("Véhicule particulier", 6.5, false),
    TRAFIC("Renault Trafic", 8.5, true),
    MASTER("Renault Master", 10.5, true),
}
