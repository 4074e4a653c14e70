/*
 * Holds the state of a dossier screen in one StateFlow and handles two actions: closing the
 * material-flow details window, which saves edited measurements first, and opening the quote
 * linked to the dossier. Each action first updates the state at once. It then launches a coroutine
 * in viewModelScope that calls DossierRepository and writes the result back through update.
 * Cancellation is always rethrown, so it never becomes an error message; any other exception is
 * stored in the state for display.
 */
package com.quaneza.telranex2.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quaneza.telranex2.data.repository.DossierRepository
import com.quaneza.telranex2.model.Devis
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DossierViewModel(
    private val repo: DossierRepository,
    private val dossierId: Long,
) : ViewModel() {

    /**
     * All changes go through update on this flow, and state exposes it read-only, so coroutine
     * results only ever replace whole DossierState copies.
     */
    private val _state = MutableStateFlow(DossierState())
    val state: StateFlow<DossierState> = _state.asStateFlow()

    // ================= Fenêtre « Détails du débit matière » =================

    /**
     * Ferme la fenêtre des détails du débit matière ; si les mesures chargées ont été
     * modifiées, les enregistre d'abord et ne ferme qu'une fois l'enregistrement réussi.
     */
    fun fermerDetailsDebitMatiere() {
        // When the window is not open there is nothing to close, and the state stays unchanged.
        val actuel = _state.value.debitMatiere ?: return
        // Pendant l'enregistrement : on ne ferme pas.
        if (actuel.enregistrement) return
        // Mesures modifiées : on enregistre avant de fermer la fenêtre.
        if (actuel.chargementDetails == Chargement.Charge && actuel.modifie) {
            // Setting enregistrement before the launch makes the guard above work at once, and it
            // also clears any earlier save error.
            _state.update {
                it.copy(debitMatiere = actuel.copy(enregistrement = true, erreurEnregistrement = null))
            }
            viewModelScope.launch {
                try {
                    // Sends the actuel.details snapshot taken before the launch; if the repository
                    // returns an empty message, the default toast is used instead.
                    val msg = repo.enregistrerDebitMatiere(dossierId, actuel.details)
                    _state.update {
                        it.copy(
                            debitMatiere = null,
                            toast = msg.ifEmpty { "Calcul du débit matière enregistré." },
                        )
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling viewModelScope is not shown as a save error.
                    throw e
                } catch (e: Exception) {
                    // Échec : la fenêtre reste ouverte avec le message d'erreur.
                    _state.update {
                        // If the window was closed in the meantime, the state is returned
                        // unchanged.
                        val dbg = it.debitMatiere ?: return@update it
                        it.copy(
                            debitMatiere = dbg.copy(
                                enregistrement = false,
                                erreurEnregistrement = e.message ?: "Erreur réseau",
                            ),
                        )
                    }
                }
            }
        } else {
            _state.update { it.copy(debitMatiere = null) }
        }
    }

    // ========================= Devis lié =========================

    /**
     * « Ouvrir devis » — prépare un devis à partir de l'entête et de la demande du dossier,
     * puis charge le devis rattaché (N° via l'attachement au plus petit n° de réinjection).
     */
    fun ouvrirDevis(dateDuJour: String) {
        // Prefills a Devis from the state: header values win, the dossier number falls back to
        // demandeInfos, missing client or site become empty, and a blank civility becomes "M.".
        _state.update { s ->
            val e = s.entete
            val d = s.demandeInfos
            s.copy(
                devis = Devis(
                    dossierId = dossierId,
                    date = dateDuJour,
                    numeroDossier = e?.numeroDossier ?: d.numeroDossier,
                    pressionService = d.pressionService,
                    temperatureService = d.temperatureService,
                    unite = d.unite,
                    numeroAppareil = d.numeroAppareil,
                    client = e?.client ?: "",
                    site = e?.site ?: "",
                    civiliteDemandeur = d.civiliteDemandeur.ifBlank { "M." },
                    demandeur = d.demandeur,
                ),
                chargementDevis = Chargement.EnCours,
                devisNotice = null,
                devisErreur = null,
            )
        }
        viewModelScope.launch {
            try {
                // Reuses the attachments already in the state and calls the repository only when
                // that list is empty.
                val attachements =
                    _state.value.attachements.liste.ifEmpty { repo.attachements(dossierId).liste }
                // For attachments (idDevis 0, n° 1), (idDevis 42, n° 3) and (idDevis 17, n° 2),
                // the first is dropped because its idDevis is 0, and 17 is chosen as the lowest
                // reinjection number.
                val devisId = attachements.filter { it.idDevis > 0L }
                    .minByOrNull { it.numeroReinjection }?.idDevis
                if (devisId == null) {
                    _state.update {
                        it.copy(
                            chargementDevis = Chargement.Erreur(
                                "Aucun devis rattaché à ce dossier (pas d'attachement avec un n° de devis).",
                            ),
                        )
                    }
                    return@launch
                }
                val r = repo.devis(devisId)
                _state.update { st ->
                    // Devis fermé pendant le chargement → on n'écrase rien.
                    if (st.devis == null) return@update st
                    // A null result means the quote was not found, and the error message names its
                    // id.
                    if (r == null) {
                        return@update st.copy(
                            chargementDevis = Chargement.Erreur("Devis N° $devisId introuvable sur mypresto."),
                        )
                    }
                    // Replaces the prefilled Devis with the loaded one, together with its journal
                    // and indices.
                    st.copy(
                        devis = r.devis,
                        chargementDevis = Chargement.Charge,
                        devisJournal = r.journal,
                        devisIndices = r.indices,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(chargementDevis = Chargement.Erreur(e.message ?: "Erreur réseau")) }
            }
        }
    }

}
