/*
 * Holds the whole Outils screen state as one immutable value: session and connection progress, the
 * status filter, loaded tools with counters and error, and an optional open tool sheet. The
 * visibles list is recomputed from outils and recherche on every read and is never stored.
 */
package com.quaneza.telranex2.presentation

import com.quaneza.telranex2.data.api.CompteursThor
import com.quaneza.telranex2.data.api.OutilThor
import com.quaneza.telranex2.data.api.SessionThor
import com.quaneza.telranex2.data.api.StatutThor

/**
 * État complet de l'écran Outils. Porte la session, la
 * recherche (locale), le statut courant, la liste
 * des outils et la fiche détaillée ouverte éventuelle.
 */
data class OutilsState(
    // Session
    val session: SessionThor? = null,
    val connexionEnCours: Boolean = false,
    val erreurConnexion: String? = null,
    // Données
    val statut: StatutThor = StatutThor.ACTIF,
    val recherche: String = "",
    val chargement: Boolean = false,
    val outils: List<OutilThor> = emptyList(),
    val compteurs: CompteursThor? = null,
    val erreur: String? = null,
    // Fiche ouverte
    val ouvert: FicheOutilState? = null,
) {
    /** Outils affichés après filtre de recherche locale : chaque mot saisi doit apparaître. */
    val visibles: List<OutilThor>
        get() {
            // Splits on single spaces and drops the empty pieces, so "  Pompe  Nord " gives
            // ["pompe", "nord"].
            val mots = recherche.trim().lowercase().split(' ').filter { it.isNotBlank() }
            // A blank or whitespace-only search returns the full list unchanged.
            if (mots.isEmpty()) return outils
            return outils.filter { o ->
                val texte = listOfNotNull(
                    o.identification, o.nom, o.numeroSerie, o.type,
                    o.fabricant, o.specifications, o.imputation,
                    o.localisation, o.detenteur,
                ).joinToString(" ").lowercase()
                // Substring match that ignores word order and null fields, so "nord pom" keeps a
                // tool named "Pompe Nord".
                mots.all { texte.contains(it) }
            }
        }
}
