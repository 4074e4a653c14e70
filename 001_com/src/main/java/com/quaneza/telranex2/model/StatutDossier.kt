/*
 * Serializable folder states, written to and read from their constant names.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

/** Statut d'un dossier. */
@Serializable
enum class StatutDossier {
    EN_COURS,
    CLOTURE,
    VERROUILLE
}
