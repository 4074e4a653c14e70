/*
 * Drives a multi-step conversion of one attachment of the dossier into a flat-rate package,
 * keeping its progress in a TransformationForfait held inside the shared state flow.
 * demanderTransformationForfait opens the conversion. poursuivreTransformationForfait then sends
 * the accumulated answers to the repository and either stores the next question the server asks or
 * closes the conversion with a user or error message. Each answer is added to the map of choices
 * and the whole map is resent, so the server sees every answer given so far.
 * annulerTransformationForfait closes the conversion only between requests.
 */
package com.quaneza.telranex2.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quaneza.telranex2.data.repository.DossierRepository
import com.quaneza.telranex2.model.ReponseTransformationForfait
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DossierViewModel(
    private val repo: DossierRepository, private val dossierId: Long
) : ViewModel() {
    private val _state = MutableStateFlow(DossierState())
    /**
     * PDF bytes cached by attachment id; an entry is dropped once its attachment has been
     * converted.
     */
    private val pdfsAttachement = mutableMapOf<Long, ByteArray>()
    fun demanderTransformationForfait(idAttachement: Long) {
        // An unknown id leaves the state untouched; otherwise the new conversion starts with no
        // choices and replaces any previous one.
        val a = _state.value.attachements.liste.firstOrNull { it.id == idAttachement } ?: return
        _state.update {
            it.copy(
                transformationForfait = TransformationForfait(
                    idAttachement = a.id, numeroReinjection = a.numeroReinjection
                )
            )
        }
    }

    /** Lance (ou continue) la transformation : envoie [choix] (réponses déjà recueillies). */
    fun poursuivreTransformationForfait(parametre: String? = null, valeur: Int = 0) {
        val t = _state.value.transformationForfait ?: return
        // Only one request runs at a time: a call made while enCours is true is ignored.
        if (t.enCours) return
        // Example: choices {A=1} with parametre "B" and valeur 2 give {A=1, B=2}. A repeated key
        // overwrites its value, and a null parametre resends the choices unchanged.
        val choix = parametre?.let { t.choix + (it to valeur) } ?: t.choix
        _state.update {
            it.copy(
                transformationForfait = t.copy(
                    choix = choix, enCours = true
                )
            )
        }
        viewModelScope.launch {
            val reponse = try {
                repo.transformationForfait(
                    dossierId, t.idAttachement, t.numeroReinjection, choix
                )
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope stops the coroutine instead of showing an
                // error.
                throw e
            } catch (e: Exception) {
                ReponseTransformationForfait.Erreur(e.message ?: "Erreur réseau")
            }
            // Every branch clears enCours, either by storing the next question or by removing the
            // conversion.
            when (reponse) {
                is ReponseTransformationForfait.ChoixRequis -> if (choix.containsKey(reponse.parametre)) {
                    // Le serveur redemande un paramètre qu'on vient d'envoyer : on abandonne
                    // la transformation avec un message d'erreur.
                    _state.update {
                        it.copy(
                            errorMessage = "Le serveur n'a pas pris en compte la réponse à " +
                                "« ${reponse.question} » (paramètre ${reponse.parametre}).",
                            transformationForfait = null
                        )
                    }
                } else _state.update {
                    // Built from the snapshot t taken before the request, now carrying the new
                    // choices and the question to show; enCours false lets the next answer be
                    // sent.
                    it.copy(
                        transformationForfait = t.copy(
                            choix = choix, besoinChoix = reponse, enCours = false
                        )
                    )
                }

                is ReponseTransformationForfait.Succes -> {
                    _state.update {
                        it.copy(
                            transformationForfait = null, messageUser = "Attachement N° ${t.idAttachement} transformé en forfait : ${reponse.message}"
                        )
                    }
                    pdfsAttachement.remove(t.idAttachement)
                    _state.update { it.copy(pdfAttachement = null) }
                    chargerAttachements()
                    // Rafraîchit le contrôle du dossier.
                    try {
                        // Passes the current revision of the check held in state.
                        val controle = repo.controle(dossierId, _state.value.controle.revision)
                        _state.update { it.copy(controle = controle) }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) { /* le contrôle reste sur son état courant */
                    }
                }

                is ReponseTransformationForfait.AucuneModif -> _state.update {
                    it.copy(messageUser = reponse.message, transformationForfait = null)
                }

                is ReponseTransformationForfait.Erreur -> _state.update {
                    it.copy(
                        errorMessage = reponse.message, transformationForfait = null
                    )
                }
            }
        }
    }

    fun annulerTransformationForfait() {
        // Ignored while a request is running; its reply then decides whether the conversion stays
        // open.
        _state.update { if (it.transformationForfait?.enCours == true) it else it.copy(transformationForfait = null) }
    }

}
