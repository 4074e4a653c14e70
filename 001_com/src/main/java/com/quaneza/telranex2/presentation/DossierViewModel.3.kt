/*
 * Holds the observable state of one dossier and loads each tab's data lazily from the repository
 * the first time that tab is opened. Every change goes through _state, and the UI reads it through
 * state. Attachment loading chains into PDF loading: once the list arrives, the selected
 * attachment's PDF is fetched. Downloaded PDFs are kept in pdfsAttachement, so switching back to
 * an attachment needs no new request.
 */
package com.quaneza.telranex2.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quaneza.telranex2.data.repository.DossierRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel of a dossier: it holds the dossier state and loads the content
 * of its tabs, among them the attachements and their PDF files.
 */
class DossierViewModel(
    private val repo: DossierRepository,
    private val dossierId: Long,
) : ViewModel() {

    private val _state = MutableStateFlow(DossierState())
    val state: StateFlow<DossierState> = _state

    // Cache des PDF d'attachement déjà téléchargés, indexé par id d'attachement.
    private val pdfsAttachement = mutableMapOf<Long, ByteArray>()

    /**
     * The active tab is set first, then a load starts only if that tab's data is not yet Charge,
     * so a tab whose load failed is retried when reopened. BUREAU_ETUDES starts two loads.
     */
    fun ouvrirOnglet(onglet: OngletDossier) {
        _state.update { it.copy(ongletActif = onglet) }
        if (onglet == OngletDossier.BUREAU_ETUDES && _state.value.chargementBE !is Chargement.Charge) {
            chargerBureauEtudes()
        }
        if (onglet == OngletDossier.PRISES_COTES && _state.value.chargementCotes !is Chargement.Charge) {
            chargerPrisesDeCotes()
        }
        if (onglet == OngletDossier.CCPU && _state.value.chargementCcpu !is Chargement.Charge) {
            chargerCcpu()
        }
        if (onglet == OngletDossier.JOURNAL && _state.value.chargementJournal !is Chargement.Charge) {
            chargerJournal()
        }
        if (onglet == OngletDossier.ATTACHEMENT && _state.value.chargementAttachements !is Chargement.Charge) {
            chargerAttachements()
        }
        // The R0 calculation note is a second load tied to BUREAU_ETUDES, and it is tested against
        // Disponible rather than Charge.
        if (onglet == OngletDossier.BUREAU_ETUDES
            && _state.value.noteDeCalculR0 !is NoteDeCalcul.Disponible) {
            chargerNoteDeCalculR0()
        }
        if (onglet == OngletDossier.BILAN && _state.value.chargementBilans !is Chargement.Charge) {
            chargerBilans()
        }
    }

    fun chargerAttachements() {
        // This check stops a second request while one is running. Erreur and never-started states
        // still let the load go ahead.
        if (_state.value.chargementAttachements == Chargement.EnCours) return
        _state.update { it.copy(chargementAttachements = Chargement.EnCours) }
        viewModelScope.launch {
            try {
                val liste = repo.attachements(dossierId)
                // Conserve la sélection si l'attachement existe encore, sinon
                // sélectionne le premier attachement de la liste.
                val precedent = _state.value.attachementSelectionne
                _state.update {
                    // For example, with selection 7 and list ids [3, 7], 7 is kept; with ids [3,
                    // 5], 3 is chosen; with an empty list the selection becomes null.
                    val premierId = it.attachementSelectionne
                        ?.takeIf { sel -> liste.liste.any { a -> a.id == sel } }
                        ?: liste.liste.firstOrNull()?.id
                    it.copy(
                        attachements = liste,
                        chargementAttachements = Chargement.Charge,
                        attachementSelectionne = premierId,
                        warnings = repo.webservicesManquants(),
                    )
                }
                val courant = _state.value.attachementSelectionne
                // The PDF is fetched only when the selection changed or no PDF is in the state
                // yet. A null selection means the list is empty, so no PDF is fetched.
                if (courant != null && (courant != precedent || _state.value.pdfAttachement == null)) {
                    chargerPdfAttachement(courant)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that clearing the ViewModel stops the coroutine
                // instead of showing a network error.
                throw e
            } catch (e: Exception) {
                val message = e.message ?: "Erreur réseau"
                _state.update { it.copy(chargementAttachements = Chargement.Erreur(message)) }
            }
        }
    }

    /** Sélectionne un attachement et charge son PDF si nécessaire. */
    fun selectionnerAttachement(id: Long) {
        _state.update { it.copy(attachementSelectionne = id) }
        chargerPdfAttachement(id)
    }

    fun chargerPdfAttachement(id: Long) {
        // A cache hit is published at once, without the loading state and without a request.
        pdfsAttachement[id]?.let { bytes ->
            _state.update { it.copy(pdfAttachement = PdfAttachement.Disponible(id, bytes)) }
            return
        }
        // An id that is not in the loaded list returns without changing the state.
        val attachement = _state.value.attachements.liste.firstOrNull { it.id == id } ?: return
        _state.update { it.copy(pdfAttachement = PdfAttachement.Chargement(id)) }
        viewModelScope.launch {
            val resultat = try {
                val bytes = repo.attachementPdf(dossierId, id, attachement.numeroReinjection)
                if (bytes != null) {
                    // Only real bytes are cached; Absent and Erreur results are fetched again on
                    // the next call.
                    pdfsAttachement[id] = bytes
                    PdfAttachement.Disponible(id, bytes)
                } else {
                    PdfAttachement.Absent(id)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                PdfAttachement.Erreur(id, e.message ?: "Erreur réseau")
            }
            // N'applique la réponse que si l'attachement demandé est toujours sélectionné.
            _state.update {
                // If the user selects 3 and then 5 before the PDF for 3 arrives, the result for 3
                // is dropped here. Its bytes were still cached above.
                if (it.attachementSelectionne != id) it else it.copy(pdfAttachement = resultat)
            }
        }
    }

}
