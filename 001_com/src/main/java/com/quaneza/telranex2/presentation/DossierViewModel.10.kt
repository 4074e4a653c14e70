/*
 * Holds the display state of a single dossier as a StateFlow, with the dossier id read from
 * SavedStateHandle and data fetched through DossierRepository. For the Débit matière section it
 * loads the details and the PDF in viewModelScope coroutines, marks the section as loading first,
 * then writes the result or the error back through _state.update. Every section operation only
 * changes state when debitMatiere already exists; none of them creates it. Loaded PDF bytes are
 * also kept in a per-type memory cache.
 */
package com.quaneza.telranex2.presentation

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quaneza.telranex2.data.repository.DossierRepository
import com.quaneza.telranex2.model.DetailsDebitMatiere
import com.quaneza.telranex2.model.TypeDocumentBE
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** PDF d'un document back-office — état d'affichage. */
sealed interface PdfFenetre {
    /**
     * Display states of a back-office PDF: loading, bytes received, no document on the server
     * side, or failure with a message.
     */
    object Chargement : PdfFenetre
    data class Disponible(val octets: ByteArray) : PdfFenetre
    object Absent : PdfFenetre
    data class Erreur(val message: String) : PdfFenetre
}

// ── ViewModel ──────────────────────────────────────────────────────────────

/**
 * ViewModel d'un dossier, alimenté par [DossierRepository].
 *
 * Logique pure gestion d'état — aucune UI Android.
 */
class DossierViewModel(application: Application, savedStateHandle: SavedStateHandle) : ViewModel() {

    /**
     * Built once per ViewModel from the Application; all loads go through this instance.
     */
    private val repo = DossierRepository.fabrique(application)

    /** Identifiant du dossier géré — injecté par SavedStateHandle. */
    val dossierId: Long = savedStateHandle[DossierViewModelArgs.ARG_DOSSIER_ID]
        ?: error("Navigation S6 requise : dossierId ('${DossierViewModelArgs.ARG_DOSSIER_ID}') manquant dans SavedStateHandle. Utiliser rememberDossierViewModel() pour injecter l'identifiant depuis la navigation.")

    /**
     * The initial state takes the repository's alertesRecues; the sections stay in their default
     * state until loaded.
     */
    private val _state = MutableStateFlow(DossierState(alertesRecues = repo.alertesRecues))
    val state: StateFlow<DossierState> = _state.asStateFlow()

    /** Cache en mémoire des octets des PDF backoffice chargés, par type de document. */
    private val pdfsBE = mutableMapOf<TypeDocumentBE, ByteArray>()

    // ── Section « Débit matière » ───────────────────────────────────────────

    /**
     * Charge les détails Débit Matière, en préservant la saisie locale en cours.
     */
    fun chargerDetailsDebitMatiere() {
        // If debitMatiere is null, the state is left unchanged and the later result will be
        // dropped too.
        _state.update { s -> s.debitMatiere?.let { dm ->
            s.copy(debitMatiere = dm.copy(chargement = Chargement.EnCours))
        } ?: s }
        viewModelScope.launch {
            // CancellationException is rethrown so that clearing viewModelScope stops the
            // coroutine instead of showing an error.
            try {
                val d = repo.detailsDebitMatiere(dossierId)
                // The merge reads the local fields from the state at the moment the response
                // arrives, not at the start, so edits made during the request are kept. Every
                // other field comes from the server. detailsInitiaux receives the same merged
                // value.
                _state.update { s -> s.debitMatiere?.let { dm ->
                    val lu = d.copy(
                        // Préserve la saisie locale en cours.
                        etudeHn = dm.details.etudeHn, etudeHs = dm.details.etudeHs,
                        volumePates = dm.details.volumePates,
                        robinets12 = dm.details.robinets12,
                        robinets14 = dm.details.robinets14,
                        prixFabHn = dm.details.prixFabHn,
                        prixFabHs = dm.details.prixFabHs,
                        prixSpe = dm.details.prixSpe,
                        prixFabUrg = dm.details.prixFabUrg,
                        delaisFabHn = dm.details.delaisFabHn,
                        delaisFabHs = dm.details.delaisFabHs,
                        commentaires = dm.details.commentaires,
                    )
                    s.copy(debitMatiere = dm.copy(
                        details = lu,
                        chargement = Chargement.Charge,
                        detailsInitiaux = lu,
                    )) } ?: s }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                // Exceptions without a message show this fixed text.
                val msg = e.message ?: "Erreur réseau"
                _state.update { s -> s.debitMatiere?.let { dm ->
                    s.copy(debitMatiere = dm.copy(chargement = Chargement.Erreur(msg)))
                } ?: s }
            }
        }
    }

    /** Charge le PDF de la bande Débit Matière (vue intégrée). */
    fun chargerPdfDebitMatiere() {
        // Switches to Chargement before the request so the view shows the loading state.
        _state.update { s -> s.debitMatiere?.let { dm ->
            s.copy(debitMatiere = dm.copy(pdf = PdfFenetre.Chargement)) } ?: s }
        viewModelScope.launch {
            // The result is computed outside the update so the state changes only once, whatever
            // the outcome.
            val resultat: PdfFenetre = try {
                val octets = repo.pdfDocumentBE(dossierId, TypeDocumentBE.DEBIT_MATIERE)
                // A null return means the document is absent; only bytes actually received are
                // cached, replacing any earlier bytes for DEBIT_MATIERE.
                if (octets != null) {
                    pdfsBE[TypeDocumentBE.DEBIT_MATIERE] = octets
                    PdfFenetre.Disponible(octets)
                } else PdfFenetre.Absent
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                PdfFenetre.Erreur(e.message ?: "Erreur réseau")
            }
            // If debitMatiere has become null in the meantime, the result is dropped but the cache
            // keeps the bytes.
            _state.update { s -> s.debitMatiere?.let { dm ->
                s.copy(debitMatiere = dm.copy(pdf = resultat))
            } ?: s }
        }
    }

    /** Applique [t] aux détails Débit Matière de l'état. */
    fun modifierDetailsDebitMatiere(
        t: DetailsDebitMatiere.() -> DetailsDebitMatiere
    ) {
        // t is applied with the current details as its receiver, for example { copy(commentaires =
        // x) }. detailsInitiaux is not changed, and nothing happens without debitMatiere.
        _state.update { s -> s.debitMatiere?.let { dm ->
            s.copy(debitMatiere = dm.copy(details = dm.details.t()))
        } ?: s }
    }

}
