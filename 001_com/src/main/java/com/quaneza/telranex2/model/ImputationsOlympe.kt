package com.quaneza.telranex2.model

/**
 * Référentiel des codes imputation et types d'intervention.
 */
object ImputationsOlympe {
    /** Codes imputation : valeur stockée -> libellé affiché. */
    val imputations: List<Pair<String, String>> = listOf(
        "SAINT_ROMAIN" to "Saint Romain",
        "IDF" to "Secteur IDF",
        "EST" to "Secteur Est",
        "SUD_OUEST" to "Secteur S. O.",
        "NORD" to "Secteur Nord",
        "LYON" to "Secteur Lyon",
        "SUD" to "Secteur Sud",
        "LOIRE" to "Secteur Loire",
        "SIEGE" to "Siège",
        "EXPORT" to "Export",
        "POPAPLUG" to "Pop A Plug",
        "NEGOCE" to "Négoce",
        "RESINE" to "Résine"
    )

    /** Types d'intervention. */
    val interventions: List<String> = listOf(
        "BI BOITE INJECTÉE",
        "BP BOITE PRÉMOULÉE",
        "COLLIER",
        "COLMEX",
        "DEPOSE",
        "ÉCRASEMENT DE TUBE",
        "EXPERTISE",
        "ÉTUDE",
        "GRIP TIGHT",
        "MATAGE",
        "PE",
        "PIQUAGE EN CHARGE",
        "POPAPLUG",
        "RÉ-INJECTION",
        "RESINE",
        "SF6",
        "SF6 R",
        "USINAGE ATELIER"
    )

    /** Libellé d'un code imputation ; le code lui-même s'il est inconnu. */
    fun libelle(code: String): String =
        if (code.isBlank()) "Non imputé" else imputations.firstOrNull { it.first == code }?.second ?: code
}
