/*
 * Loads a dossier's PrisesDeCotes and BureauEtudes from DossierRepository and publishes progress,
 * results and errors in a single DossierState held in a MutableStateFlow. Each loader sets its
 * status to EnCours before it launches a coroutine in viewModelScope, so a repeated call during
 * loading returns at once. HD photos are fetched on demand and cached in memory. A fetched photo
 * only lands in the state if it is still the one being shown. Photo activation changes only the
 * state and calls no repository.
 */
package com.quaneza.telranex2.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quaneza.telranex2.data.repository.DossierRepository
import com.quaneza.telranex2.model.BureauEtudes
import com.quaneza.telranex2.model.PrisesDeCotes
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DossierViewModel(
    private val repo: DossierRepository,
    private val dossierId: Long,
) : ViewModel() {

    /**
     * Every change goes through update with copy, so writes from the coroutines below each apply
     * to the latest state.
     */
    private val _state = MutableStateFlow(DossierState())

    // Photos HD déjà téléchargées, indexées par idPhoto : évite de
    // redemander les octets à chaque affichage.
    private val photosHd = mutableMapOf<Long, ByteArray>()

    fun chargerPrisesDeCotes() {
        // Déjà en cours : pas de double requête.
        if (_state.value.chargementCotes == Chargement.EnCours) return
        // Setting EnCours before launching is what lets the guard above reject a second call made
        // before the coroutine finishes.
        _state.update { it.copy(chargementCotes = Chargement.EnCours) }
        viewModelScope.launch {
            try {
                val cotes: PrisesDeCotes = repo.prisesDeCotes(dossierId)
                // webservicesManquants is re-read only on success, so a failed load keeps the
                // previous value.
                _state.update {
                    it.copy(
                        prisesDeCotes = cotes,
                        chargementCotes = Chargement.Charge,
                        webservicesManquants = repo.webservicesManquants(),
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of being reported as an
                // Erreur.
                throw e
            } catch (e: Exception) {
                // Other failures fall back to "Erreur réseau" when the exception has no message.
                // The status is then no longer EnCours, so a later call can retry.
                _state.update { it.copy(chargementCotes = Chargement.Erreur(e.message ?: "Erreur réseau")) }
            }
        }
    }

    fun afficherPhoto(idPhoto: Long) {
        // Cache : déjà téléchargée → affichage immédiat, sans rappel réseau.
        photosHd[idPhoto]?.let { jpeg ->
            _state.update { it.copy(photoHd = PhotoHd.Disponible(idPhoto, jpeg)) }
            return
        }
        // Chargement carries idPhoto so the check below can discard stale results.
        _state.update { it.copy(photoHd = PhotoHd.Chargement(idPhoto)) }
        viewModelScope.launch {
            val resultat = try {
                // Only a non-null JPEG is cached. Absente and Erreur are not cached, so the photo
                // is fetched again on the next request.
                repo.photoHd(dossierId, idPhoto)?.let { jpeg ->
                    photosHd[idPhoto] = jpeg
                    PhotoHd.Disponible(idPhoto, jpeg)
                } ?: PhotoHd.Absente(idPhoto)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                PhotoHd.Erreur(idPhoto, e.message ?: "Erreur réseau")
            }
            // On ne met à jour que si c'est toujours la photo demandée (l'utilisateur
            // a pu en ouvrir une autre entre-temps).
            _state.update {
                if (it.photoHd?.idPhoto == idPhoto) it.copy(photoHd = resultat) else it
            }
        }
    }

    // Ajoute ou retire la photo de l'ensemble des photos activées.
    fun basculerPhoto(idPhoto: Long, active: Boolean) {
        _state.update {
            it.copy(
                photosActivees = if (active) it.photosActivees + idPhoto
                else it.photosActivees - idPhoto,
            )
        }
    }

    fun chargerBureauEtudes() {
        // Déjà en cours : pas de double requête.
        if (_state.value.chargementBE == Chargement.EnCours) return
        // Uses the same guard as chargerPrisesDeCotes but its own chargementBE status, so both
        // loads can run at the same time.
        _state.update { it.copy(chargementBE = Chargement.EnCours) }
        viewModelScope.launch {
            try {
                val r: BureauEtudes = repo.bureauEtudes(dossierId)
                _state.update {
                    it.copy(
                        bureauEtudes = r,
                        chargementBE = Chargement.Charge,
                        webservicesManquants = repo.webservicesManquants(),
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(chargementBE = Chargement.Erreur(e.message ?: "Erreur réseau")) }
            }
        }
    }
}
