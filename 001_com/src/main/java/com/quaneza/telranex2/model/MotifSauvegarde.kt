/*
 * Reasons a save can be triggered, each paired with a French display label, serializable through
 * kotlinx.serialization.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

@Serializable
enum class MotifSauvegarde(val libelle: String) {
    OUVERTURE("Ouverture"),
    AUTO("Automatique"),
    MANUELLE("Manuelle"),
    ENREGISTREMENT("Enregistrement"),
    FERMETURE("Fermeture de la fenêtre"),
    AVANT_RESTAURATION("Avant restauration"),
    CHANGEMENT_INDICE("Changement d'indice")
}
