package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

/**
 * Résultat d'un contrôle pour un dossier.
 */
@Serializable
enum class EtatControle { OK, MANQUANT, NON_REQUIS }
