package com.quaneza.telranex2.presentation

/** État de chargement asynchrone d'une donnée. */
sealed interface Chargement {
    /** Pas encore demandé. */
    data object NonCharge : Chargement

    /** En cours de récupération. */
    data object EnCours : Chargement

    /** Donnée disponible. */
    data object Charge : Chargement

    /** Échec, avec un message affichable. */
    data class Erreur(val message: String) : Chargement
}
