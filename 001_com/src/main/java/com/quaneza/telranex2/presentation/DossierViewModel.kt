/*
 * Holds screen state for one dossier as a StateFlow that only this class writes, keeps in-memory
 * maps keyed by id or document type, and builds a TarifsTransport whose lambdas all call the
 * repository.
 */
package com.quaneza.telranex2.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quaneza.telranex2.data.repository.DossierRepository
import com.quaneza.telranex2.model.Attachements
import com.quaneza.telranex2.model.BilanIntervention
import com.quaneza.telranex2.model.BureauEtudes
import com.quaneza.telranex2.model.Ccpu
import com.quaneza.telranex2.model.DemandeInfos
import com.quaneza.telranex2.model.DetailEvenement
import com.quaneza.telranex2.model.DetailsDebitMatiere
import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.model.PrisesDeCotes
import com.quaneza.telranex2.model.ReponseTransformationForfait
import com.quaneza.telranex2.model.TarifsTransport
import com.quaneza.telranex2.model.TextesTypes
import com.quaneza.telranex2.model.TypeDocumentBE
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel de l'écran d'un dossier, alimenté par [DossierRepository].
 *
 * ViewModel of a dossier: it holds the dossier state and loads the content
 * of its tabs, among them the attachements and their PDF files.
 *
 * Logique pure gestion d'état — aucune UI Android.
 */
class DossierViewModel(
    internal val repo: DossierRepository,
    internal val dossierId: Long
) : ViewModel() {

    /**
     * Only this class updates _state; observers read it through the read-only state view.
     * This is the single holder of screen state; every write goes through update, which applies
     * the change atomically against the current value, so writes from the coroutines below each
     * apply to the latest state.
     */
    private val _state = MutableStateFlow(DossierState())
    val state: StateFlow<DossierState> = _state.asStateFlow()

    /**
     * These maps live only as long as this ViewModel and are not persisted.
     */
    // Contenus déjà téléchargés, vidés à chaque rechargement du dossier.
    // Photos HD déjà téléchargées, indexées par idPhoto : évite de
    // redemander les octets à chaque affichage.
    private val photosHd = mutableMapOf<Long, ByteArray>()
    // Event details already fetched, keyed by event id.
    private val detailsJournal = mutableMapOf<Long, DetailEvenement>()
    /**
     * Cache en mémoire des octets des PDF backoffice chargés, par type de document.
     * Keyed by document type, so at most one PDF per type is kept between reloads.
     */
    private val pdfsBE = mutableMapOf<TypeDocumentBE, ByteArray>()
    /**
     * Cache des PDF d'attachement déjà téléchargés, indexé par id d'attachement ; an entry is
     * dropped once its attachment has been converted.
     */
    private val pdfsAttachement = mutableMapOf<Long, ByteArray>()

    /**
     * Textes types, chargés une fois puis gardés en mémoire.
     */
    private var textesTypesLus: TextesTypes? = null

    /**
     * Tarifs de transport, lus par les fenêtres de transport. Each lambda passes its arguments
     * unchanged to the matching repository call.
     */
    val tarifsTransport = TarifsTransport(
        { repo.prixCoursiers() ?: error("Tarifs coursiers indisponibles") },
        { d, p -> repo.tarifGeodis(d, p) },
        { repo.communes(it) },
        { d, a -> repo.itineraire(d, a) },
        { t, l, h -> repo.carteGoogle(t, l, h) },
        { repo.prixCarburants() }
    )

    init {
        // Runs once per instance, at construction, after every property above is set.
        recharger()
    }

    /*
     * Holds the state of a dossier screen in a StateFlow and rebuilds it on demand. recharger empties
     * the per-load download caches and fetches the header, the extra-info request and the control from
     * DossierRepository concurrently. It then resets every tab's data to its empty, not-loaded form
     * and reloads only the tab currently shown. Any failure other than cancellation ends loading and
     * puts a message in erreur.
     */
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
                // coroutineScope makes a failed fetch throw here, into the catch below, instead of
                // failing the launched job.
                val (entete, infos, controle) = coroutineScope {
                    val entete = async { recupererEntete() }
                    val infos = async { recupererDemandeInfos() }
                    val controle = async { recupererControle() }
                    Triple(entete, infos, controle)
                }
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
                        bilanSelectionne = 0,
                        chargementBilans = Chargement.NonCharge,
                        prisesDeCotes = PrisesDeCotes(),
                        chargementCotes = Chargement.NonCharge,
                        photoHd = null,
                        bureauEtudes = BureauEtudes(),
                        chargementBE = Chargement.NonCharge,
                        noteDeCalculR0 = NoteDeCalcul.NonChargee,
                        ccpu = Ccpu(),
                        chargementCcpu = Chargement.NonCharge,
                        attachements = Attachements(),
                        chargementAttachements = Chargement.NonCharge,
                        pdfAttachement = null,
                        transformationForfait = null,
                        journal = emptyList(),
                        chargementJournal = Chargement.NonCharge,
                        detailJournal = null,
                        controle = controle.await(),
                        modifie = false,
                        webservicesManquants = repo.webservicesManquants(),
                    )
                }

                // Les données des onglets viennent d'être remises à zéro :
                // on recharge celles de l'onglet affiché.
                if (_state.value.onglet == OngletDossier.BILAN) chargerBilans()
                // onglet is reread for each check; if it matches none of these tabs, nothing is
                // reloaded and every tab stays NonCharge.
                if (_state.value.onglet == OngletDossier.BUREAU_ETUDES) {
                    chargerBureauEtudes()
                    chargerNoteDeCalculR0()
                }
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

    /*
     * Holds the observable state of one dossier and loads each tab's data lazily from the repository
     * the first time that tab is opened. Every change goes through _state, and the UI reads it through
     * state. Attachment loading chains into PDF loading: once the list arrives, the selected
     * attachment's PDF is fetched. Downloaded PDFs are kept in pdfsAttachement, so switching back to
     * an attachment needs no new request.
     */
    /**
     * The active tab is set first, then a load starts only if that tab's data is not yet Charge,
     * so a tab whose load failed is retried when reopened. BUREAU_ETUDES starts two loads.
     */
    fun ouvrirOnglet(onglet: OngletDossier) {
        _state.update { it.copy(onglet = onglet) }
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
                        webservicesManquants = repo.webservicesManquants(),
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

    /*
     * Drives a multi-step conversion of one attachment of the dossier into a flat-rate package,
     * keeping its progress in a TransformationForfait held inside the shared state flow.
     * demanderTransformationForfait opens the conversion. poursuivreTransformationForfait then sends
     * the accumulated answers to the repository and either stores the next question the server asks or
     * closes the conversion with a user or error message. Each answer is added to the map of choices
     * and the whole map is resent, so the server sees every answer given so far.
     * annulerTransformationForfait closes the conversion only between requests.
     */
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
                            erreur = "Le serveur n'a pas pris en compte la réponse à " +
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
                            choix = choix, question = reponse, enCours = false
                        )
                    )
                }

                is ReponseTransformationForfait.Succes -> {
                    _state.update {
                        it.copy(
                            transformationForfait = null, message = "Attachement N° ${t.idAttachement} transformé en forfait : ${reponse.message}"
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
                    it.copy(message = reponse.message, transformationForfait = null)
                }

                is ReponseTransformationForfait.Erreur -> _state.update {
                    it.copy(
                        erreur = reponse.message, transformationForfait = null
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

    /*
     * Holds the state of one dossier screen, identified by dossierId, in a single
     * MutableStateFlow of DossierState. The journal and ccpu loads each track their own Chargement
     * status and run in viewModelScope. Once the journal loads, the first event's detail is fetched
     * unless one is already shown. Event details are cached in memory, so selecting an event again
     * does not query the repository.
     */
    fun chargerJournal() {
        // EnCours is set before launching, so a call made while loading returns here and only one
        // journal request runs at a time.
        if (_state.value.chargementJournal == Chargement.EnCours) return
        _state.update {
            it.copy(chargementJournal = Chargement.EnCours)
        }
        viewModelScope.launch {
            try {
                val evenements = repo.journal(dossierId)
                _state.update {
                    it.copy(
                        journal = evenements,
                        chargementJournal = Chargement.Charge,
                        webservicesManquants = repo.webservicesManquants()
                    )
                }
                // Keeps an event the user already opened rather than replacing it with the first
                // one; an empty journal opens nothing.
                if (_state.value.detailJournal == null) {
                    evenements.firstOrNull()?.let { afficherEvenement(it.id) }
                }
            } catch (e: CancellationException) {
                // Cancellation of viewModelScope is rethrown so it is not reported as a network
                // error.
                throw e
            } catch (e: Exception) {
                _state.update {
                    it.copy(chargementJournal = Chargement.Erreur(e.message ?: "Erreur réseau"))
                }
            }
        }
    }

    fun afficherEvenement(idEvenement: Long) {
        val cache = detailsJournal[idEvenement]
        if (cache != null) {
            _state.update {
                it.copy(detailJournal = DetailJournal.Disponible(idEvenement, cache))
            }
            return
        }
        _state.update {
            it.copy(detailJournal = DetailJournal.Chargement(idEvenement))
        }
        viewModelScope.launch {
            val resultat = try {
                val detail = repo.detailEvenement(idEvenement)
                // Only successful lookups are cached, so a missing event or a failure is retried
                // on the next selection.
                if (detail != null) {
                    detailsJournal[idEvenement] = detail
                    DetailJournal.Disponible(idEvenement, detail)
                } else {
                    DetailJournal.Erreur(idEvenement, "Événement introuvable")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                DetailJournal.Erreur(idEvenement, e.message ?: "Erreur réseau")
            }
            // Only apply the result if the user has not switched to another event meanwhile.
            _state.update {
                // Example: select event 5, then 7 before 5 returns; the state holds Chargement(7),
                // so the result for 5 is dropped, though its detail stays cached.
                if (it.detailJournal?.idEvenement == idEvenement) {
                    it.copy(detailJournal = resultat)
                } else it
            }
        }
    }

    fun chargerCcpu() {
        // This uses the same single-request guard as the journal load, with its own status, so
        // both loads can run together.
        if (_state.value.chargementCcpu == Chargement.EnCours) return
        _state.update {
            it.copy(chargementCcpu = Chargement.EnCours)
        }
        viewModelScope.launch {
            try {
                val ccpu = repo.ccpu(dossierId)
                _state.update {
                    it.copy(
                        ccpu = ccpu,
                        chargementCcpu = Chargement.Charge,
                        webservicesManquants = repo.webservicesManquants()
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update {
                    it.copy(chargementCcpu = Chargement.Erreur(e.message ?: "Erreur réseau"))
                }
            }
        }
    }

    /*
     * Loads a dossier's PrisesDeCotes and BureauEtudes from DossierRepository and publishes progress,
     * results and errors in a single DossierState held in a MutableStateFlow. Each loader sets its
     * status to EnCours before it launches a coroutine in viewModelScope, so a repeated call during
     * loading returns at once. HD photos are fetched on demand and cached in memory. A fetched photo
     * only lands in the state if it is still the one being shown. Photo activation changes only the
     * state and calls no repository.
     */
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

    /*
     * Holds the screen state of one dossier in a single StateFlow and changes it only through
     * immutable copies. The loading functions mark a status, fetch from the repository in
     * viewModelScope, then write either the result or an error message. The mutation functions apply
     * caller transforms and set modifie. The selected bilan is tracked by its numeroReinjection, which
     * ties selection, editing and deletion together.
     */
    // --- Bilans d'intervention ---

    fun chargerBilans() {
        // A call made while a load is running returns early, so only one fetch runs at a time; a
        // finished or failed load can be started again.
        if (_state.value.chargementBilans == Chargement.EnCours) return
        _state.update { it.copy(chargementBilans = Chargement.EnCours) }
        viewModelScope.launch {
            try {
                val bilans = repo.bilans(dossierId).sortedBy { it.numeroReinjection }
                _state.update { s ->
                    // Garde la sélection si elle existe encore, sinon le premier bilan
                    val selection = if (bilans.any { it.numeroReinjection == s.bilanSelectionne })
                        // Example: with bilans numbered 1, 2 and 3, a selection of 2 stays 2, a
                        // selection of 5 becomes 1, and an empty list gives 0.
                        s.bilanSelectionne
                    else
                        bilans.firstOrNull()?.numeroReinjection ?: 0
                    s.copy(
                        bilans = bilans,
                        bilanSelectionne = selection,
                        chargementBilans = Chargement.Charge,
                        webservicesManquants = repo.webservicesManquants()
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that clearing the ViewModel stops the coroutine
                // instead of being recorded as an error.
                throw e
            } catch (e: Exception) {
                _state.update {
                    it.copy(chargementBilans = Chargement.Erreur(e.message ?: "Erreur réseau"))
                }
            }
        }
    }

    /**
     * Charge la note de calcul R0 : disponible, absente ou en erreur.
     */
    fun chargerNoteDeCalculR0() {
        if (_state.value.noteDeCalculR0 == NoteDeCalcul.Chargement) return
        _state.update { it.copy(noteDeCalculR0 = NoteDeCalcul.Chargement) }
        viewModelScope.launch {
            val note = try {
                // A null result from the repository becomes Absente, which is kept distinct from a
                // failure, which becomes Erreur.
                repo.noteDeCalculR0(dossierId)?.let { NoteDeCalcul.Disponible(it) }
                    ?: NoteDeCalcul.Absente
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                NoteDeCalcul.Erreur(e.message ?: "Erreur réseau")
            }
            // The single write after the try replaces Chargement for every outcome, so the guard
            // above never stays blocked.
            _state.update { it.copy(noteDeCalculR0 = note) }
        }
    }

    // --- Mutations de demandeInfos ---

    fun modifierDemandeInfos(transform: (DemandeInfos) -> DemandeInfos) {
        // The transform runs inside update, which may call it again if the state changed
        // meanwhile, so it should have no side effects.
        _state.update { s ->
            s.copy(demandeInfos = transform(s.demandeInfos), modifie = true)
        }
    }

    fun selectionnerBilan(numero: Int) {
        _state.update { it.copy(bilanSelectionne = numero) }
    }

    // --- Mutations de l'entité sélectionnée ---

    /** Met à jour le bilan sélectionné. */
    fun modifierBilan(transform: (BilanIntervention) -> BilanIntervention) {
        _state.update { s ->
            val selection = s.bilanSelectionne
            s.copy(
                bilans = s.bilans.map {
                    // Only the bilan whose number equals the selection is transformed; if none
                    // matches, the list is unchanged but modifie is still set to true.
                    if (it.numeroReinjection == selection) transform(it) else it
                },
                modifie = true
            )
        }
    }

    // --- Suppression ---

    fun supprimerBilanSelectionne(): Job = executer("Bilan supprimé") {
        // The number is read when this block runs, and the local list is pruned only after the
        // repository deletion returns. The selection then falls back to the first remaining bilan,
        // or to 0 when none remain.
        val numero = _state.value.bilanSelectionne
        repo.supprimerBilan(dossierId, numero)
        _state.update { s ->
            val restants = s.bilans.filterNot { it.numeroReinjection == numero }
            s.copy(
                bilans = restants,
                bilanSelectionne = restants.firstOrNull()?.numeroReinjection ?: 0
            )
        }
    }

    /*
     * Keeps one dossier's editing state in a read-only state flow and runs each action through
     * executer, which returns a Job. Each action calls the repository for this dossier, then replaces
     * only the affected part of the state with data reloaded from the repository.
     */
    fun enregistrer(): Job = executer("Dossier enregistré") {
        // The state is read once, so edits made while saving are not part of this save.
        val s = _state.value
        repo.enregistrerDemandeInfos(dossierId, s.demandeInfos)
        for (b in s.bilans) repo.enregistrerBilan(dossierId, b)
        // The control is reloaded at its current revision after every save.
        val controle = repo.controle(dossierId, s.controle.revision)
        _state.update { it.copy(controle = controle, modifie = false) }
    }

    fun revisionControle(delta: Int): Job = executer(null) {
        val c = _state.value.controle
        // For example, with revision 3 and revisionMax 5, delta +4 gives 5 and delta -10 gives 0.
        val cible = (c.revision + delta).coerceIn(0, c.revisionMax)
        // Rien à recharger si la révision bornée ne change pas.
        if (cible == c.revision) return@executer
        val controle = repo.controle(dossierId, cible)
        _state.update { it.copy(controle = controle) }
    }

    fun supprimerDocumentBE(type: TypeDocumentBE): Job = executer("Document supprimé") {
        repo.supprimerDocumentBE(dossierId, type)
        pdfsBE.remove(type)
        // The list is reloaded from the repository rather than edited in memory.
        _state.update { it.copy(bureauEtudes = repo.bureauEtudes(dossierId)) }
    }

    fun supprimerTigeEcrou(ligneId: Long): Job = executer(null) {
        repo.supprimerTigeEcrou(dossierId, ligneId)
        _state.update { it.copy(ccpu = repo.ccpu(dossierId)) }
    }

    /*
     * Holds the UI state of one dossier and runs repository calls for it: deleting a sheet line, then
     * refreshing the CCPU, and opening BE PDFs. PDFs already downloaded are kept in a map keyed by
     * document type, so ouvrirPdfBE and ouvrirDetailsDebitMatiere can serve repeat requests without
     * another repository call.
     */
    /** Supprime la tôle [ligneId] du dossier, puis recharge le CCPU. */
    fun supprimerTole(ligneId: Long): Job = executer(succes = null) {
        repo.supprimerTole(dossierId, ligneId)
        // The CCPU is re-read only after the deletion call returns, so the state reflects the
        // removed sheet.
        _state.update { it.copy(ccpu = repo.ccpu(dossierId)) }
    }

    /**
     * Affiche un PDF BE, depuis le cache s'il y est, sinon téléchargé (sauf pendant un
     * enregistrement) puis mis en cache.
     *
     * @param ouvrir appelé avec les octets du PDF.
     */
    fun ouvrirPdfBE(type: TypeDocumentBE, ouvrir: (ByteArray) -> Unit) {
        pdfsBE[type]?.let { ouvrir(it); return }               // déjà téléchargé : instantané
        // A cached PDF still opens during a save; only a download is skipped, and no message is
        // set.
        if (_state.value.enregistrement) return                // pas de téléchargement en enregistrant
        executer(succes = null) {
            val pdf = repo.pdfDocumentBE(dossierId, type)
            // A null result is not cached, so a later call tries the download again.
            if (pdf == null) _state.update {
                it.copy(message = "Pas de PDF « ${type.libelle} » pour ce dossier sur mypresto.")
            } else {
                pdfsBE[type] = pdf
                ouvrir(pdf)
            }
        }
    }

    /** Ouvre la fenêtre « Détails du débit de matière » avec le PDF en cache s'il y est, puis
        charge le PDF manquant et les détails. */
    fun ouvrirDetailsDebitMatiere() {
        // Read once, so the window's initial content and the decision to load agree.
        val enCache = pdfsBE[TypeDocumentBE.DEBIT_MATIERE]     // sinon téléchargé
        _state.update {
            it.copy(debitMatiere = FenetreDebitMatiere(
                if (enCache != null) PdfFenetre.Disponible(enCache) else PdfFenetre.Chargement,
            ))
        }
        if (enCache == null) chargerPdfDebitMatiere()
        // Details load on every call, while the PDF loads only on a cache miss.
        chargerDetailsDebitMatiere()
    }

    /*
     * Holds the display state of a single dossier as a StateFlow, with the dossier id given to the
     * constructor and data fetched through DossierRepository. For the Débit matière section it
     * loads the details and the PDF in viewModelScope coroutines, marks the section as loading first,
     * then writes the result or the error back through _state.update. Every section operation only
     * changes state when debitMatiere already exists; none of them creates it. Loaded PDF bytes are
     * also kept in a per-type memory cache.
     */
    // ── Section « Débit matière » ───────────────────────────────────────────

    /**
     * Charge les détails Débit Matière, en préservant la saisie locale en cours.
     */
    fun chargerDetailsDebitMatiere() {
        // If debitMatiere is null, the state is left unchanged and the later result will be
        // dropped too.
        _state.update { s -> s.debitMatiere?.let { dm ->
            s.copy(debitMatiere = dm.copy(chargementDetails = Chargement.EnCours))
        } ?: s }
        viewModelScope.launch {
            // CancellationException is rethrown so that clearing viewModelScope stops the
            // coroutine instead of showing an error.
            try {
                val d = repo.detailsDebitMatiere(dossierId)
                    ?: error("Détails du débit matière introuvables")
                // The merge reads the local fields from the state at the moment the response
                // arrives, not at the start, so edits made during the request are kept. Every
                // other field comes from the server. initial receives the same merged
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
                        chargementDetails = Chargement.Charge,
                        initial = lu,
                    )) } ?: s }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                // Exceptions without a message show this fixed text.
                val msg = e.message ?: "Erreur réseau"
                _state.update { s -> s.debitMatiere?.let { dm ->
                    s.copy(debitMatiere = dm.copy(chargementDetails = Chargement.Erreur(msg)))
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
        // x) }. initial is not changed, and nothing happens without debitMatiere.
        _state.update { s -> s.debitMatiere?.let { dm ->
            s.copy(debitMatiere = dm.copy(details = dm.details.t()))
        } ?: s }
    }

    /*
     * Holds the state of a dossier screen in one StateFlow and handles two actions: closing the
     * material-flow details window, which saves edited measurements first, and opening the quote
     * linked to the dossier. Each action first updates the state at once. It then launches a coroutine
     * in viewModelScope that calls DossierRepository and writes the result back through update.
     * Cancellation is always rethrown, so it never becomes an error message; any other exception is
     * stored in the state for display.
     */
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
                    // returns an empty message, the default message is used instead.
                    val msg = repo.enregistrerDebitMatiere(dossierId, actuel.details)
                    _state.update {
                        it.copy(
                            debitMatiere = null,
                            message = msg.orEmpty().ifEmpty { "Calcul du débit matière enregistré." },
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
                    idDossierTelranex = dossierId,
                    date = dateDuJour,
                    numeroDossier = e?.numeroDossier ?: d.numeroDossier,
                    pression = d.pressionService,
                    temperature = d.temperatureService,
                    unite = d.unite,
                    appareil = d.numeroAppareil,
                    societe = e?.client ?: "",
                    site = e?.site ?: "",
                    civilite = d.civiliteDemandeur.ifBlank { "M." },
                    demandeur = d.demandeur,
                ),
                chargementDevis = Chargement.EnCours,
                messageDevis = null,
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
                        journalDevis = r.journal,
                        indicesDevis = r.indices,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(chargementDevis = Chargement.Erreur(e.message ?: "Erreur réseau")) }
            }
        }
    }

    /*
     * Keeps the quote editor's state in a single StateFlow that changes only through atomic updates.
     * Edits stay in memory until enregistrerDevis or dupliquerDevis sends the quote to the repository
     * in a coroutine. The quote is then read back, and the stored copy, its journal, its indices and a
     * banner message go into the state. The enregistrementDevis flag is raised before the call and
     * lowered on success or failure, so a second call is refused while one is running.
     */
    /**
     * Modifie le devis ouvert en mémoire. Rien ne part en base.
     */
    fun modifierDevis(t: (Devis) -> Devis) = _state.update { s ->
        s.devis?.let { s.copy(devis = t(it)) } ?: s
    }

    /**
     * Ferme le devis ouvert. Les modifications non enregistrées
     * sont écartées.
     */
    fun fermerDevis() {
        _state.update {
            it.copy(
                chargementDevis = Chargement.NonCharge,
                devis = null,
                journalDevis = null,
                indicesDevis = null,
                dupliqueDe = null,
                devisEnregistre = null
            )
        }
    }

    /** Efface le bandeau du dernier enregistrement de devis. */
    fun effacerMessageDevis() = _state.update { it.copy(messageDevis = null) }

    /** Version PDF d'impression du devis enregistré sous ce numéro. */
    suspend fun pdfImpressionDevis(numero: Long): ByteArray? = repo.pdfImpressionDevis(numero)

    /**
     * The first successful call stores the result, and later calls skip the repository. If the
     * repository throws, nothing is stored and the next call tries again.
     */
    suspend fun textesTypes(): TextesTypes? = textesTypesLus ?: repo.textesTypes().also { textesTypesLus = it }

    /**
     * Crée en base une copie du devis ouvert puis l'ouvre dans
     * l'éditeur. Ignoré tant qu'un enregistrement est en cours.
     */
    fun dupliquerDevis(utilisateur: String) {
        val devis = _state.value.devis ?: return
        // The number is held as text, and if it doesn't parse as a Long the call returns without
        // changing anything.
        val numeroOrigine = devis.numero.toLongOrNull() ?: return
        if (_state.value.enregistrementDevis) return
        _state.update {
            it.copy(
                enregistrementDevis = true
            )
        }
        viewModelScope.launch {
            try {
                val numero = repo.dupliquerDevis(numeroOrigine, utilisateur)
                    ?: throw IllegalStateException("Le devis N° ${devis.numero} n'a pas été dupliqué.")
                val luEnBase = repo.devis(numero)
                    ?: throw IllegalStateException("Devis N° $numero introuvable après la duplication.")
                _state.update {
                    it.copy(
                        enregistrementDevis = false,
                        devis = it.devis?.let { luEnBase.devis },
                        journalDevis = luEnBase.journal,
                        indicesDevis = luEnBase.indices,
                        messageDevis = "Devis N° ${devis.numero} dupliqué : voici le devis N° $numero",
                        dupliqueDe = devis.numero
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope stops the coroutine instead of
                // showing a failure banner.
                throw e
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        enregistrementDevis = false,
                        messageDevis = "Duplication impossible : ${e.message ?: "erreur réseau"}"
                    )
                }
            }
        }
    }

    /** Enregistre le devis en cours, puis le relit depuis la base. */
    fun enregistrerDevis(utilisateur: String, journal: String?, indices: String?) {
        // The quote is taken as it stands now. Edits made through modifierDevis while the save
        // runs are not sent, and the reread copy replaces them afterwards.
        val devis = _state.value.devis ?: return
        if (_state.value.enregistrementDevis) return
        _state.update {
            it.copy(
                enregistrementDevis = true
            )
        }
        viewModelScope.launch {
            try {
                val (luEnBase, message) =
                    repo.enregistrerEtRelire(devis, utilisateur, journal, indices)
                _state.update {
                    it.copy(
                        enregistrementDevis = false,
                        devis = it.devis?.let { luEnBase.devis },
                        journalDevis = luEnBase.journal ?: it.journalDevis,
                        indicesDevis = luEnBase.indices ?: it.indicesDevis,
                        messageDevis = message,
                        devisEnregistre = luEnBase.devis
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        enregistrementDevis = false,
                        messageDevis = "Devis non enregistré : ${e.message ?: "erreur réseau"}"
                    )
                }
            }
        }
    }

    /** Ferme le détail du débit matière. */
    fun abandonnerDetailsDebitMatiere() =
        _state.update { it.copy(debitMatiere = null) }

    /*
     * Holds one dossier's screen state in a single MutableStateFlow and changes it only through atomic
     * update calls. The FAB pointages window is a nullable field: null means closed. Otherwise it goes
     * from loading to available or error once the repository call in viewModelScope returns. Actions
     * run through executer, which sets the loading flag and then records a success message or an error
     * text.
     */
    /** Ouvre la fenêtre des pointages FAB et charge ceux du dossier. */
    fun ouvrirPointagesFab() {
        // Set synchronously before the launch, so the window counts as open while loading and the
        // check below accepts the result.
        _state.update { it.copy(pointagesFab = FenetrePointagesFab.Chargement) }
        viewModelScope.launch {
            val fenetre = try {
                FenetrePointagesFab.Disponible(repo.pointagesFab(dossierId))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                FenetrePointagesFab.Erreur(e.message ?: "Erreur réseau")
            }
            // La fenêtre a pu être fermée pendant le chargement : on ne la met à jour
            // que si elle est toujours ouverte.
            _state.update {
                if (it.pointagesFab != null) it.copy(pointagesFab = fenetre) else it
            }
        }
    }

    /**
     * Any load still running for the window is then discarded by the non-null check in
     * ouvrirPointagesFab.
     */
    fun fermerPointagesFab() = _state.update { it.copy(pointagesFab = null) }

    /** Affiche un message à l'utilisateur. */
    fun afficherMessage(message: String) = _state.update { it.copy(message = message) }
    fun effacerMessage() = _state.update { it.copy(message = null, erreur = null) }

    // Lance l'action en signalant le chargement, puis affiche le message de succès ou l'erreur.
    private fun executer(succes: String? = null, action: suspend () -> Unit) = viewModelScope.launch {
        // A previous error is cleared at the start so it never outlives a new attempt.
        _state.update { it.copy(enregistrement = true, erreur = null) }
        try {
            action()
            // With a null succes the current message is kept rather than erased.
            _state.update { it.copy(enregistrement = false, message = succes ?: it.message) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.update { it.copy(enregistrement = false, erreur = e.message ?: "Erreur") }
        }
    }
}
