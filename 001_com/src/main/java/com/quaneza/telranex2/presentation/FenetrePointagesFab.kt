/*
 * Models the window as exactly one of three states: loading, pointages available, or an error
 * carrying its message.
 */
package com.quaneza.telranex2.presentation

import com.quaneza.telranex2.model.PointagesFab

/** État de la fenêtre « Pointages de la FAB ». */
sealed interface FenetrePointagesFab {
    data object Chargement : FenetrePointagesFab
    data class Disponible(val pointages: PointagesFab) : FenetrePointagesFab
    data class Erreur(val message: String) : FenetrePointagesFab
}
