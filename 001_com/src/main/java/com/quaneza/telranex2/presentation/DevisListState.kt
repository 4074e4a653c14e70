package com.quaneza.telranex2.presentation

import com.quaneza.telranex2.model.CriteresDevis
import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.model.DevisResume
import com.quaneza.telranex2.model.DossierEntete

/**
 * État de l'écran « Devis ».
 *
 *  - [recents] : liste des devis récents.
 *  - [resultats] : retour de recherche avec le critère actif.
 */
data class DevisListState(
    val criteres: CriteresDevis = CriteresDevis(),
    val recents: List<DevisResume> = emptyList(),
    val resultats: List<DevisResume> = emptyList(),
    val chargementRecents: Boolean = false,
    val recherche: Boolean = false,
    val erreur: String? = null,
    /** Numéro du devis sélectionné. */
    val selection: Long? = null,
    /** Devis chargé pour consultation. */
    val devis: Devis? = null,
    val chargementDevis: Chargement = Chargement.NonCharge,
    /** Vrai tant qu'un enregistrement de devis est en cours. */
    val enregistrementDevis: Boolean = false,
    val journalDevis: String? = null,
    val indicesDevis: String? = null,
    /** Numéro du devis que l'on duplique. */
    val dupliqueDe: String? = null,
    /** Dernier devis enregistré. */
    val devisEnregistre: Devis? = null,
    /** Popup « débits matière ». */
    val debitMatiere: FenetreDebitMatiere? = null,
    /** Entête du dossier. */
    val enteteDossier: DossierEntete? = null,
    /** Popup des pointages FAB. */
    val pointagesFab: FenetrePointagesFab? = null,
    /** Note de calcul à ouvrir. */
    val noteDeCalculAOuvrir: ByteArray? = null,
    val message: String? = null,
)
