package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

/**
 * Sauvegarde horodatée d'un devis, avec l'utilisateur et le motif de la sauvegarde.
 */
@Serializable
data class SauvegardeDevis(
    val horodatage: Long,
    val utilisateur: String = "",
    val motif: MotifSauvegarde = MotifSauvegarde.AUTO,
    val devis: Devis,
)
