/*
 * Holds the quote screen's whole state in one StateFlow that every action rewrites through copy(),
 * and runs each server call in viewModelScope. The recent list, the debounced criteria search, the
 * open quote, and the material-flow and production-time windows all share that state. A quote must
 * be open before its DI can be used: di(), noteDeCalcul, ouvrirDebitMatiere and ouvrirPointagesFab
 * all read the DI number from it. PDFs already fetched are kept per DI in two maps, so reopening
 * them needs no network. Late coroutine results check that their window or quote is still the
 * current one before they write.
 */
package com.quaneza.telranex2.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quaneza.telranex2.data.repository.DossierRepository
import com.quaneza.telranex2.model.CriteresDevis
import com.quaneza.telranex2.model.DetailsDebitMatiere
import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.model.DevisResume
import com.quaneza.telranex2.model.TarifsTransport
import com.quaneza.telranex2.model.TextesTypes
import com.quaneza.telranex2.model.TypeDocumentBE
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Espace devis : liste et critères de recherche, ouverture, édition, enregistrement et duplication
 * d'un devis, note de calcul, débit matière et pointages fabrication du DI rattaché.
 *
 * S'appuie sur [DossierRepository].
 */
class DevisListViewModel(private val repo: DossierRepository) : ViewModel() {

    /**
     * Single source of truth: every method writes it with update { copy(...) }, so concurrent
     * coroutines never overwrite each other's unrelated fields.
     */
    internal val _state = MutableStateFlow(DevisListState())
    val state: StateFlow<DevisListState> = _state.asStateFlow()

    /**
     * Pending debounced search, cancelled by each new lancerRecherche so only the latest criteria
     * reach the server.
     */
    private var recherche: Job? = null

    /** Textes types lus une fois puis gardés ; null tant qu'ils n'ont pas été lus. */
    private var textesTypesLus: TextesTypes? = null

    /**
     * Loads the recent list as soon as the view model is built, so the screen never starts empty
     * of data it could show.
     */
    init { actualiser() }

    /** Accès aux tarifs de transport (coursiers, Geodis, communes, itinéraire, carte, carburants),
     *  branchés sur le dépôt. */
    val tarifsTransport = TarifsTransport(
        coursiers = { repo.prixCoursiers() ?: error("Tarifs coursiers indisponibles") },
        geodis = { from, to -> repo.tarifGeodis(from, to) },
        communes = { q -> repo.communes(q) },
        itineraire = { from, to -> repo.itineraire(from, to) },
        carte = { traces, largeur, hauteur -> repo.carteGoogle(traces, largeur, hauteur) },
        carburants = { repo.prixCarburants() },
    )

    /** Notes de calcul déjà lues, par n° de DI : ouvrir deux fois ne repasse pas par le réseau. */
    private val notesDeCalcul = mutableMapOf<Long, ByteArray>()

    /** Fiche débit matière déjà lue, par n° de DI : ouvrir deux fois ne repasse pas par le réseau. */
    private val pdfsDebit = mutableMapOf<Long, ByteArray>()

    /**
     * Reloads the recent list with empty criteria and, when criteria are set, also reruns the
     * search without the debounce delay.
     */
    fun actualiser() {
        viewModelScope.launch {
            _state.update { it.copy(chargementRecents = true, erreur = null) }
            try {
                // An empty CriteresDevis means no filter, so this list is the "recent" set shown
                // when nothing is typed.
                val liste = repo.listeDevis(CriteresDevis())
                _state.update {
                    // Results are replaced by the new list only while criteria are empty;
                    // otherwise the search result already on screen stays.
                    it.copy(chargementRecents = false, recents = liste,
                        resultats = if (it.criteres.vides) liste else it.resultats)
                }
            } catch (e: Exception) {
                // Cancellation must propagate rather than surface as an error message, otherwise
                // leaving the screen would show a network error.
                if (e is CancellationException) throw e
                _state.update { st -> st.copy(chargementRecents = false, erreur = e.message ?: "Erreur réseau") }
            }
        }
        // Runs outside the coroutine, so the search starts alongside the list reload rather than
        // after it.
        if (!_state.value.criteres.vides) lancerRecherche(délaiMs = 0L)
    }

    /** Modifie les critères de recherche et relance la recherche après un court délai. */
    fun modifierCriteres(t: (CriteresDevis) -> CriteresDevis) {
        // The transform receives the current criteria, so callers change one field without
        // rebuilding the rest.
        _state.update { it.copy(criteres = t(it.criteres)) }
        lancerRecherche()
    }

    /** Efface tous les critères de recherche et revient à la liste des récents. */
    fun effacerCriteres() = modifierCriteres { CriteresDevis() }

    /**
     * Lance la recherche serveur avec anti-rebond.
     */
    private fun lancerRecherche(délaiMs: Long = 600L) {
        // Cancelling first gives the debounce: with keystrokes 200 ms apart, each cancels the
        // previous 600 ms wait, and only the last one searches.
        recherche?.cancel()
        val c = _state.value.criteres
        // No criteria means no server call: results fall back to the recent list at once.
        if (c.vides) {
            _state.update { it.copy(recherche = false, resultats = it.recents) }
            return
        }
        // The recherche flag, raised while searching, lets the screen tell "searching" from
        // "no match" (an empty list). Uses the criteria captured before the delay; later edits
        // have already cancelled this job.
        recherche = viewModelScope.launch { rechercherApresAttente(délaiMs, c) }
    }

    /** Recherche par numéro (devis ou OT) avec un texte global : le texte n'est pas envoyé au serveur
     *  mais filtré ici, chaque mot devant figurer, sans tenir compte de la casse, dans l'un des champs
     *  du résumé. */
    internal suspend fun chercher(c: CriteresDevis): List<DevisResume> =
        if ((c.numeroDevis.isBlank() && c.numeroOt.isBlank()) || c.global.isBlank()) {
            repo.listeDevis(c)
        } else {
            // Splitting on single spaces and dropping blanks turns " Dupont  Lyon " into
            // ["dupont", "lyon"]; a summary is kept only if each term appears in at least one of
            // its six fields.
            val termes = c.global.trim().lowercase().split(' ').filter { it.isNotBlank() }
            // Global is blanked so the server filters on the number alone and returns the
            // candidates this filter then narrows.
            repo.listeDevis(c.copy(global = ""))
                .filter { d ->
                    termes.all { terme ->
                        listOf(d.societe, d.site, d.demandeur, d.numeroDossier, d.appareil, d.unite)
                            .any { it.lowercase().contains(terme) }
                    }
                }
        }

    fun selectionner(id: Long) {
        _state.update { it.copy(selection = id) }
    }

    // --- Édition d'un devis ---

    fun ouvrirDevis(id: Long) {
        // A placeholder Devis carrying only the id is set at once; its numero is what the reply is
        // later checked against.
        _state.update {
            it.copy(devis = Devis(id.toString()),
                selection = id, chargementDevis = Chargement.EnCours,
                dupliqueDe = null, devisEnregistre = null)
        }
        viewModelScope.launch {
            try {
                val ouvert = repo.devis(id)
                _state.update { st ->
                    val courant = st.devis ?: return@update st  // fermé entre-temps (Retour)
                    // A late reply for a quote no longer on screen is dropped, so a slow load
                    // cannot overwrite a quote opened after it.
                    if (courant.numero != id.toString()) return@update st  // un autre a été ouvert depuis
                    when {
                        // A null reply means the quote does not exist; this is reported as a load
                        // error, not as an exception.
                        ouvert == null -> st.copy(chargementDevis = Chargement.Erreur(
                            "Devis N° $id introuvable sur monportail."))
                        else -> st.copy(devis = ouvert.devis,
                            chargementDevis = Chargement.Charge,
                            journalDevis = ouvert.journal, indicesDevis = ouvert.indices)
                    }
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                _state.update { st -> if (st.devis?.numero != id.toString()) st
                    else st.copy(chargementDevis = Chargement.Erreur(e.message ?: "Erreur réseau")) }
            }
        }
    }

    /** Textes types, lus au premier appel puis servis depuis la mémoire. */
    suspend fun textesTypes(): TextesTypes? {
        // A null read is not kept, so a later call tries the repository again.
        textesTypesLus?.let { return it }
        val lus = repo.textesTypes()
        textesTypesLus = lus
        return lus
    }

    fun dupliquerDevis(utilisateur: String) {
        // Duplication needs an open quote with a numeric number, and is refused while a save or
        // duplication is already running.
        val d = _state.value.devis ?: return
        val source = d.numero.toLongOrNull() ?: return
        if (_state.value.enregistrementDevis) return
        _state.update { it.copy(enregistrementDevis = true) }
        viewModelScope.launch {
            try {
                val id = repo.dupliquerDevis(source, utilisateur)
                    ?: error("Le devis N° ${d.numero} n'a pas été dupliqué.")
                // Throwing here sends the failure to the catch below, so a missing copy is
                // reported as a failed duplication.
                val ouvert = repo.devis(id) ?: error("Devis N° $id introuvable après la duplication.")
                _state.update { st ->
                    st.copy(enregistrementDevis = false, devis = st.devis?.let { ouvert.devis },
                        dupliqueDe = d.numero,
                        journalDevis = ouvert.journal, indicesDevis = ouvert.indices,
                        devisEnregistre = null,
                        message = "Devis N° ${d.numero} dupliqué : voici le devis N° $id")
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                _state.update { st -> st.copy(enregistrementDevis = false,
                    message = "Duplication impossible : ${e.message ?: "erreur réseau"}") }
            }
        }
    }

    /**
     * Does nothing when no quote is open, since the transform is applied only through let.
     */
    fun modifierDevis(t: (Devis) -> Devis) =
        _state.update { it.copy(devis = it.devis?.let(t)) }

    /**
     * Resetting devis to null also makes any load still in flight discard its reply (see the check
     * in ouvrirDevis).
     */
    fun fermerDevis() = _state.update { it.copy(devis = null, chargementDevis = Chargement.NonCharge,
        journalDevis = null, indicesDevis = null, dupliqueDe = null, devisEnregistre = null) }

    fun effacerMessage() = _state.update { it.copy(message = null) }
    fun afficherMessage(m: String) = _state.update { it.copy(message = m) }

    /** PDF d'impression du devis, lu sur le serveur. */
    suspend fun pdfImpressionDevis(numero: Long) = repo.pdfImpressionDevis(numero)

    /** Enregistre le devis puis le relit. */
    fun enregistrerDevis(utilisateur: String, journal: String?, indices: String?) {
        // The quote is captured before launching, so edits made during the save are not part of
        // what is sent.
        val d = _state.value.devis ?: return
        if (_state.value.enregistrementDevis) return
        _state.update { it.copy(enregistrementDevis = true) }
        viewModelScope.launch {
            try {
                // The helper saves, then reads the quote back and returns it with a message for
                // the user.
                val (recharge, msg) = repo.enregistrerEtRelire(d, utilisateur, journal, indices)
                // Journal and indices keep their previous values when the reload returns none;
                // devisEnregistre records the reloaded quote as the last saved one.
                _state.update { st ->
                    st.copy(enregistrementDevis = false,
                        devis = st.devis?.let { recharge.devis },
                        journalDevis = recharge.journal ?: st.journalDevis, indicesDevis = recharge.indices ?: st.indicesDevis,
                        devisEnregistre = recharge.devis, message = msg)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                _state.update { st -> st.copy(enregistrementDevis = false,
                    message = "Devis non enregistré : ${e.message ?: "erreur réseau"}") }
            }
        }
    }

    // Calcul matière : le DI rattaché au devis.

    /** N° du DI rattaché au devis ; à défaut, un message et null. */
    private fun di(): Long? {
        // 0 : le devis n'a pas de DI rattaché.
        _state.value.devis?.numeroDi?.takeIf { it > 0 }?.let { return it }
        // Reached when there is no open quote or its DI is 0 or less; the user gets a message and
        // callers simply return.
        _state.update { it.copy(message = "Aucun dossier de colmatage rattaché à ce devis.") }
        return null
    }

    /**
     * Note de calcul R0 du DI rattaché, gardée en mémoire après la première lecture.
     */
    fun noteDeCalcul() {
        val di = di() ?: return
        // A cached note is shown directly, with no message and no network call.
        notesDeCalcul[di]?.let { pdf ->
            _state.update { it.copy(noteDeCalculAOuvrir = pdf) } ; return
        }
        _state.update { it.copy(message = "Lecture de la note de calcul R0 du DI $di…") }
        viewModelScope.launch {
            try {
                val pdf = repo.noteDeCalculR0(di)
                if (pdf == null) {
                    // No PDF for this DI is reported, not cached, so a later call asks the server
                    // again.
                    _state.update { it.copy(message = "Pas de note de calcul R0 pour le DI $di.") }
                    return@launch
                }
                // Only successful reads are cached, keyed by DI, so a later call for the same DI
                // skips the network.
                notesDeCalcul[di] = pdf   // rangée au chaud
                _state.update { it.copy(noteDeCalculAOuvrir = pdf, message = null) }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                _state.update { it.copy(message = "Note de calcul : ${e.message ?: "erreur réseau"}") }
            }
        }
    }

    /** La note a été ouverte : le PDF n'est plus à afficher. */
    fun noteDeCalculOuverte() = _state.update { it.copy(noteDeCalculAOuvrir = null) }

    /**
     * Ouvre la fenêtre débit matière du DI rattaché : fiche PDF (en mémoire si déjà lue), détails
     * et en-tête du dossier.
     */
    fun ouvrirDebitMatiere() {
        val di = di() ?: return
        // The window opens straight away with either the cached PDF or a loading state.
        _state.update { it.copy(debitMatiere = FenetreDebitMatiere(
            pdf = pdfsDebit[di]?.let { PdfFenetre.Disponible(it) } ?: PdfFenetre.Chargement)) }
        // Only the PDF is cached; details are always reread, because the server copy may have
        // changed.
        if (di !in pdfsDebit) chargerPdfDebitMatiere()
        chargerDetailsDebitMatiere()
        // En-tête lu seulement s'il n'est pas déjà celui de ce DI ; un échec est ignoré.
        if (_state.value.enteteDossier?.id != di) viewModelScope.launch {
            // Header failures are swallowed: the window works without the header.
            runCatching { repo.entete(di) }.getOrNull()
                ?.let { entete -> _state.update { it.copy(enteteDossier = entete) } }
        }
    }

    /** (Re)lit les détails du débit matière ; les champs saisis dans la fenêtre sont conservés. */
    fun chargerDetailsDebitMatiere() {
        val d = _state.value.devis ?: return
        // Same DI check as di() but silent, because this is also used to reload from inside an
        // already open window.
        val di = d.numeroDi.takeIf { it > 0 } ?: return
        _state.update { it.copy(debitMatiere = it.debitMatiere?.copy(chargementDetails = Chargement.EnCours)) }
        viewModelScope.launch {
            try {
                val source = repo.detailsDebitMatiere(di)
                    ?: error("Détails du débit matière introuvables")
                _state.update { st ->
                    val debit = st.debitMatiere ?: return@update st
                    val form = debit.details
                    // Server values are taken, except the fields the user types, which keep their
                    // current form values; details and initial get the same merged value.
                    val fusionnes = source.copy(
                        etudeHn = form.etudeHn, etudeHs = form.etudeHs,
                        volumePates = form.volumePates, robinets12 = form.robinets12, robinets14 = form.robinets14,
                        prixFabHn = form.prixFabHn, prixFabHs = form.prixFabHs, prixSpe = form.prixSpe, prixFabUrg = form.prixFabUrg,
                        delaisFabHn = form.delaisFabHn, delaisFabHs = form.delaisFabHs, commentaires = form.commentaires,
                    )
                    st.copy(debitMatiere = debit.copy(chargementDetails = Chargement.Charge,
                        details = fusionnes, initial = fusionnes))
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // If the window was closed meanwhile, copy on null leaves it closed.
                _state.update { st -> st.copy(debitMatiere = st.debitMatiere?.copy(chargementDetails = Chargement.Erreur(e.message ?: "Erreur réseau"))) }
            }
        }
    }

    fun chargerPdfDebitMatiere() {
        val d = _state.value.devis ?: return
        val di = d.numeroDi.takeIf { it > 0 } ?: return
        // The loading state is set only if the window is open; otherwise the state is left
        // untouched.
        _state.update { st -> st.debitMatiere?.let { st.copy(debitMatiere = it.copy(pdf = PdfFenetre.Chargement)) } ?: st }
        viewModelScope.launch {
            val resultat = try {
                // A PDF is cached per DI before display; a null reply becomes Absent and is not
                // cached.
                repo.pdfDocumentBE(di, TypeDocumentBE.DEBIT_MATIERE)
                    ?.also { pdfsDebit[di] = it }?.let { PdfFenetre.Disponible(it) } ?: PdfFenetre.Absent
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                PdfFenetre.Erreur(e.message ?: "Erreur réseau")
            }
            // Writing through debitMatiere?.copy means a window closed during the read stays
            // closed.
            _state.update { st -> st.copy(debitMatiere = st.debitMatiere?.copy(pdf = resultat)) }
        }
    }

    /** Modifie les détails saisis dans la fenêtre débit matière. */
    fun modifierDetailsDebitMatiere(t: (DetailsDebitMatiere) -> DetailsDebitMatiere) =
        _state.update { st ->
            st.copy(debitMatiere = st.debitMatiere?.let { it.copy(details = t(it.details)) })
        }

    /**
     * Ferme la fenêtre débit matière ; des détails modifiés sont d'abord enregistrés.
     */
    fun fermerDebitMatiere() {
        // Nothing to do when the window is already closed.
        val courant = _state.value.debitMatiere ?: return
        val di = _state.value.devis?.numeroDi?.takeIf { it > 0 }
        // While a save is running, closing is ignored, so the same details are never sent twice.
        if (courant.enregistrement) return
        // The window closes without saving when there is no DI, when the details never finished
        // loading, or when nothing was changed.
        if (di == null || courant.chargementDetails != Chargement.Charge || !courant.modifie) {
            _state.update { it.copy(debitMatiere = null) }
            return
        }
        // The enregistrement flag blocks a second close (see the check above) until the server
        // answers.
        _state.update { it.copy(debitMatiere = courant.copy(enregistrement = true, erreurEnregistrement = null)) }
        viewModelScope.launch {
            try {
                // Sends the details as they stood when closing was requested.
                val message = repo.enregistrerDebitMatiere(di, courant.details)
                _state.update { st ->
                    st.copy(debitMatiere = null,
                        message = message.orEmpty().ifEmpty { "Calcul du débit matière enregistré." })
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // On failure the window stays open with its error and can be closed again to
                // retry.
                _state.update { st -> st.copy(
                    debitMatiere = st.debitMatiere?.copy(enregistrement = false,
                        erreurEnregistrement = e.message ?: "Erreur réseau")) }
            }
        }
    }

    /**
     * Closes the window and drops unsaved edits without contacting the server.
     */
    fun abandonnerDebitMatiere() = _state.update { it.copy(debitMatiere = null) }

    // Pointages fabrication du DI rattaché.

    fun ouvrirPointagesFab() {
        val di = di() ?: return
        // The window shows a loading state straight away, before the read starts.
        _state.update { it.copy(pointagesFab = FenetrePointagesFab.Chargement) }
        viewModelScope.launch {
            val resultat = try {
                FenetrePointagesFab.Disponible(repo.pointagesFab(di))
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                FenetrePointagesFab.Erreur(e.message ?: "Erreur réseau")
            }
            // The result is applied only if the window is still open; closing it during the read
            // discards the reply.
            _state.update { if (it.pointagesFab != null) it.copy(pointagesFab = resultat) else it }
        }
    }

    /**
     * Setting the window to null is also what makes a read still in flight drop its result.
     */
    fun fermerPointagesFab() = _state.update { it.copy(pointagesFab = null) }
}
