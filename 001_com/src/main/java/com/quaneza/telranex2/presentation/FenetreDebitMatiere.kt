/*
 * Holds the window state: the PDF, the edited details and their load status, an initial snapshot
 * of the details, and save progress or error.
 */
package com.quaneza.telranex2.presentation

import com.quaneza.telranex2.model.DetailsDebitMatiere

/** État de la fenêtre « Débit de matière ». */
data class FenetreDebitMatiere(
    val pdf: PdfFenetre = PdfFenetre.Chargement,
    val details: DetailsDebitMatiere = DetailsDebitMatiere(),
    val chargementDetails: Chargement = Chargement.EnCours,
    val initial: DetailsDebitMatiere? = null,
    val enregistrement: Boolean = false,
    val erreurEnregistrement: String? = null,
) {
    /**
     * This stays false while initial is null; once a snapshot exists, it compares details with it
     * through their equals.
     */
    val modifie: Boolean get() = initial != null && details != initial
}
