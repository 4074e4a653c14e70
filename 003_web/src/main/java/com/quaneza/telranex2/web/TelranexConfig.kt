package com.quaneza.telranex2.web

import com.quaneza.telranex2.web.presence.ConfigPresence

/**
 * Configuration d’intégration de Telranex : à fournir par l’application hôte.
 *
 * Toutes les valeurs ont une valeur par défaut.
 */
data class TelranexConfig(
    /**
     * URL de base du backend Telranex, ou `null`.
     */
    val apiBaseUrl: String? = null,

    /**
     * URL publique de Thor.
     */
    val thorUrl: String = System.getProperty("telranex.thor.url") ?: "https://thor.example",

    /**
     * Nom de l’utilisateur.
     */
    val utilisateur: String = "Démonstration",

    /**
     * Dossier à ouvrir au démarrage, ou `null`.
     */
    val dossierInitial: Long? = null,

    /**
     * Affiche (true) ou masque (false) le bouton « Accueil ».
     */
    val boutonAccueil: Boolean = false,

    /**
     * Action « ouvrir dans Olympe » fournie par l’app hôte, ou `null`.
     */
    val lancerOlympe: (() -> String?)? = null,

    /**
     * Configuration du sondeur de présence, ou `null`. Voir [ConfigPresence].
     */
    val presence: ConfigPresence? = null,
)
