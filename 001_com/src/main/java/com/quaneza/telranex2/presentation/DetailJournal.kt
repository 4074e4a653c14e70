/*
 * Models the load state of one journal event's detail as three variants that all carry
 * idEvenement, so every state, whether loading, available or failed, identifies which event it
 * concerns.
 */
package com.quaneza.telranex2.presentation

import com.quaneza.telranex2.model.DetailEvenement

/**
 * État du chargement asynchrone du détail d'un événement journal. Miroir de [Chargement] mais
 * porteur du résultat ([DetailEvenement]) et de l'[idEvenement] concerné.
 */
sealed interface DetailJournal {
    val idEvenement: Long

    /** Aucun événement choisi : invite à cliquer sur un événement. */
    data object Inactif : DetailJournal {
        override val idEvenement: Long get() = 0L
    }

    /** Chargement en cours. */
    data class Chargement(override val idEvenement: Long) : DetailJournal

    /** Détail disponible. */
    data class Disponible(override val idEvenement: Long, val detail: DetailEvenement) : DetailJournal

    /** Échec du chargement du détail. */
    data class Erreur(override val idEvenement: Long, val message: String) : DetailJournal
}
