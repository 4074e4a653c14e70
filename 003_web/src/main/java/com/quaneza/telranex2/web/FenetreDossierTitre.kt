/*
 * Formats the current dossier header as a title and passes it to the onTitre callback.
 */
package com.quaneza.telranex2.web

import com.quaneza.telranex2.model.DossierEntete

/**
 * Calcule et pousse à l'hôte le titre du dossier courant (`"Dossier <n> — <client> — <site>"`),
 * en omettant les parties vides.
 */
internal fun fenetreDossierTitre(
    entete: DossierEntete?,
    onTitre: (String) -> Unit,
) {
    // When the header is null, onTitre is never called.
    if (entete != null) {
        // Blank parts are dropped before the join, so numero 12, client "" and site "Lyon" give
        // "Dossier 12 — Lyon".
        onTitre(
            listOf("Dossier ${entete.numeroDossier}", entete.client, entete.site)
                .filter { it.isNotBlank() }
                .joinToString(" — "),
        )
    }
}
