/*
 * Holds the immutable display state of a dossier screen as one data class, so each change produces
 * a new instance through copy rather than mutation. Global flags, error and message sit beside the
 * selected tab, and each tab's data has its own Chargement status so each section tracks its
 * loading separately. Defaults describe a first load in progress: chargement is true, lists and
 * sets are empty, sections are NonCharge and optional windows are null. The devis fields also
 * carry the state of the devis window and its side windows. The only derived value is the current
 * bilan, computed from the list and the selected number.
 */
package com.quaneza.telranex2.presentation

import com.quaneza.telranex2.model.Attachements
import com.quaneza.telranex2.model.BilanIntervention
import com.quaneza.telranex2.model.BureauEtudes
import com.quaneza.telranex2.model.Ccpu
import com.quaneza.telranex2.model.ControleDossier
import com.quaneza.telranex2.model.DemandeInfos
import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.model.DossierEntete
import com.quaneza.telranex2.model.EvenementJournal
import com.quaneza.telranex2.model.PrisesDeCotes

/**
 * État d'affichage du dossier.
 */
data class DossierState(
    val chargement: Boolean = true,
    val enregistrement: Boolean = false,
    val erreur: String? = null,
    val message: String? = null,

    /** Onglet sélectionné. */
    val onglet: OngletDossier = OngletDossier.DEMANDE_INFOS,

    val entete: DossierEntete? = null,

    // Demande d'infos
    val demandeInfos: DemandeInfos = DemandeInfos(),

    // Animation technique : bilans (sélection par numéro de réinjection)
    val bilans: List<BilanIntervention> = emptyList(),
    val bilanSelectionne: Int = 0,
    val chargementBilans: Chargement = Chargement.NonCharge,

    // Prises de cotes
    val prisesDeCotes: PrisesDeCotes = PrisesDeCotes(),
    val chargementCotes: Chargement = Chargement.NonCharge,

    // Identifiants des photos activées
    val photosActivees: Set<Long> = emptySet(),
    /** Photo HD à l'affichage. */
    val photoHd: PhotoHd? = null,

    // Bureau d'études
    val bureauEtudes: BureauEtudes = BureauEtudes(),
    val chargementBE: Chargement = Chargement.NonCharge,

    // CCPU
    val ccpu: Ccpu = Ccpu(),
    val chargementCcpu: Chargement = Chargement.NonCharge,

    // Attachements
    val attachements: Attachements = Attachements(),
    val chargementAttachements: Chargement = Chargement.NonCharge,
    /** Numéro d'attachement sélectionné. */
    val attachementSelectionne: Long? = null,
    /** PDF d'attachement. */
    val pdfAttachement: PdfAttachement? = null,

    // Devis
    val devis: Devis? = null,
    val chargementDevis: Chargement = Chargement.NonCharge,
    // Fenêtre devis
    val enregistrementDevis: Boolean = false,
    val journalDevis: String? = null,
    val indicesDevis: String? = null,
    /** Numéro du devis d'origine en cas de duplication. */
    val dupliqueDe: String? = null,
    /** Devis enregistré. */
    val devisEnregistre: Devis? = null,
    val messageDevis: String? = null,
    /** Fenêtres devis annexes. */
    val debitMatiere: FenetreDebitMatiere? = null,
    val pointagesFab: FenetrePointagesFab? = null,
    val transformationForfait: TransformationForfait? = null,

    // Journal
    val journal: List<EvenementJournal> = emptyList(),
    val chargementJournal: Chargement = Chargement.NonCharge,
    val detailJournal: DetailJournal? = null,

    // Contrôle du dossier
    val controle: ControleDossier = ControleDossier(),

    val modifie: Boolean = false,
    val webservicesManquants: Set<String> = emptySet(),
    val noteDeCalculR0: NoteDeCalcul = NoteDeCalcul.NonChargee,
) {
    // Recomputed on every read by searching bilans for the first entry whose numeroReinjection
    // equals bilanSelectionne, so it follows any copy that changes either field. It is null when
    // the list is empty, as in the default state, or when no entry matches. If two entries share a
    // number, the earlier one in the list wins. For example, with bilans numbered 0 and 1 and
    // bilanSelectionne 1, it returns the second.
    val bilanCourant: BilanIntervention?
        get() = bilans.firstOrNull { it.numeroReinjection == bilanSelectionne }
}
