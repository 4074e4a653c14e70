/*
 * A search is either running at a named step, finished with its found deliveries, period and count
 * of sends read, or failed with a message.
 */
package com.quaneza.telranex2.web.dossier.onglets

private sealed interface EtatRecherche {
    data class EnCours(val etape: String) : EtatRecherche
    data class Fini(
        val livraisons: List<LivraisonTrouvee>,
        val periode: String,
        val envoisLus: Int,
    ) : EtatRecherche
    data class Erreur(val message: String) : EtatRecherche
}
