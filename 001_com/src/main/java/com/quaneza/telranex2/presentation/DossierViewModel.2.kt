/*
 * Holds the state of a dossier screen in a StateFlow and rebuilds it on demand. recharger empties
 * the per-load download caches and fetches the header, the extra-info request and the control from
 * DossierRepository concurrently. It then resets every tab's data to its empty, not-loaded form
 * and reloads only the tab currently shown. Any failure other than cancellation ends loading and
 * puts a message in erreur.
 */
package com.quaneza.telranex2.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quaneza.telranex2.data.repository.DossierRepository
import com.quaneza.telranex2.model.Attachements
import com.quaneza.telranex2.model.BureauEtudes
import com.quaneza.telranex2.model.Ccpu
import com.quaneza.telranex2.model.DetailEvenement
import com.quaneza.telranex2.model.PrisesDeCotes
import com.quaneza.telranex2.model.TypeDocumentBE
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel de l'écran d'un dossier.
 */
class DossierViewModel(
    private val repo: DossierRepository,
) : ViewModel() {
    /**
     * This is the single holder of screen state; every write goes through update, which applies
     * the change atomically against the current value.
     */
    private val _state = MutableStateFlow(DossierState())
    private val state: StateFlow<DossierState> = _state

    // Contenus déjà téléchargés, vidés à chaque rechargement du dossier.
    private val photosHd = mutableMapOf<Long, ByteArray>()
    private val detailsJournal = mutableMapOf<Long, DetailEvenement>()
    /**
     * Keyed by document type, so at most one PDF per type is kept between reloads.
     */
    private val pdfsBE = mutableMapOf<TypeDocumentBE, ByteArray>()
    private val pdfsAttachement = mutableMapOf<Long, ByteArray>()

    /**
     * Recharge le dossier : vide les caches, charge en parallèle l'en-tête, la demande
     * d'infos et le contrôle, remet à zéro les données des onglets puis recharge
     * l'onglet affiché. En cas d'échec, le message d'erreur est exposé dans l'état.
     */
    fun recharger(): Job =
        viewModelScope.launch {
            // The loading flag and the cleared error are published before any fetch, so an earlier
            // error disappears while the retry runs.
            _state.update { it.copy(chargement = true, erreur = null) }
            // The caches are emptied before the fetches start, so content downloaded for the
            // previous load is never reused after a reload.
            photosHd.clear()
            detailsJournal.clear()
            pdfsAttachement.clear()
            pdfsBE.clear()
            try {
                // The three fetches start together, so the wait is that of the slowest one rather
                // than the sum of all three.
                val entete = async { repo.entete() }
                val infos = async { repo.infosComplementaires() }
                val controle = async { repo.controle() }
                _state.update {
                    // All three awaits sit inside the update lambda, so the state is written once
                    // with every result. If update reruns the lambda, awaiting an already
                    // completed Deferred returns the same value. An exception from any await lands
                    // in the generic catch.
                    it.copy(
                        chargement = false,
                        entete = entete.await(),
                        demandeInfos = infos.await(),
                        bilans = emptyList(),
                        bilanIndex = 0,
                        chargementBilans = Chargement.NonCharge,
                        prisesDeCotes = PrisesDeCotes(),
                        chargementPrisesDeCotes = Chargement.NonCharge,
                        photosEnChargement = emptySet(),
                        photoHd = null,
                        bureauEtudes = BureauEtudes(),
                        chargementBureauEtudes = Chargement.NonCharge,
                        ccpu = Ccpu(),
                        chargementCcpu = Chargement.NonCharge,
                        attachements = Attachements(),
                        chargementAttachements = Chargement.NonCharge,
                        attachementEnChargement = null,
                        pdfAttachement = null,
                        transformationForfait = null,
                        journal = emptyList(),
                        chargementJournal = Chargement.NonCharge,
                        detailJournal = null,
                        controle = controle.await(),
                        envoiEnCours = false,
                        webservicesManquants = repo.webservicesManquants(),
                    )
                }

                // Les données des onglets viennent d'être remises à zéro :
                // on recharge celles de l'onglet affiché.
                if (_state.value.onglet == OngletDossier.BILAN) chargerBilans()
                // onglet is reread for each check; if it matches none of these tabs, nothing is
                // reloaded and every tab stays NonCharge.
                if (_state.value.onglet == OngletDossier.BUREAU_ETUDES) chargerBureauEtudes()
                if (_state.value.onglet == OngletDossier.PRISES_COTES) chargerPrisesDeCotes()
                if (_state.value.onglet == OngletDossier.CCPU) chargerCcpu()
                if (_state.value.onglet == OngletDossier.JOURNAL) chargerJournal()
                if (_state.value.onglet == OngletDossier.ATTACHEMENT) chargerAttachements()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops normally instead of showing the
                // cancellation as a load error.
                throw e
            } catch (e: Exception) {
                // Only chargement and erreur change here; the previous entete and tab data stay as
                // they were. A null message falls back to a fixed text.
                _state.update {
                    it.copy(
                        chargement = false,
                        erreur = e.message ?: "Erreur de chargement",
                    )
                }
            }
        }
}
