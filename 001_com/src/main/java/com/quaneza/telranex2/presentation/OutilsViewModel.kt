/*
 * Drives the Thor tooling screen: it signs in, loads the tool list with its counters, and loads
 * the detail sheet of one opened tool with its control and loan histories. Every screen value
 * lives in a single OutilsState flow that the UI observes. The stored session is read through
 * lireSession and written through ecrireSession. The list load (job) and the sheet load (jobFiche)
 * are separate coroutines. Starting either one cancels the previous run of the same kind, so an
 * older response cannot overwrite a newer one. An expired session clears the stored session and
 * resets the whole state to signed out.
 */
package com.quaneza.telranex2.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quaneza.telranex2.data.api.FichierThor
import com.quaneza.telranex2.data.api.OutilThor
import com.quaneza.telranex2.data.api.SessionThor
import com.quaneza.telranex2.data.api.StatutThor
import com.quaneza.telranex2.data.api.ThorApi
import com.quaneza.telranex2.data.api.ThorSessionExpiree
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Écran outillage Thor : liste des outils et compteurs, fiche détaillée de l'outil ouvert
 * avec ses historiques de contrôles et de prêts.
 */
class OutilsViewModel(
    private val api: ThorApi,
    private val lireSession: () -> SessionThor?,
    private val ecrireSession: (SessionThor?) -> Unit,
) : ViewModel() {

    /**
     * Starts from the stored session, so an existing token is usable right away and the init block
     * can load the list without a new sign-in.
     */
    private val _state = MutableStateFlow(OutilsState(session = lireSession()))
    val state: StateFlow<OutilsState> = _state.asStateFlow()

    private var job: Job? = null
    private var jobFiche: Job? = null

    init { if (_state.value.session != null) charger() }

    /** Ouvre une session Thor avec l'identifiant et le mot de passe saisis. */
    fun connecter(login: String, motDePasse: String) {
        // The login is rejected when it is blank, meaning whitespace only, but the password is
        // rejected only when it is empty. A password made of spaces is therefore still sent.
        if (login.isBlank() || motDePasse.isEmpty()) {
            _state.update { it.copy(erreurConnexion = "Saisissez l'identifiant et le mot de passe Thor") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(connexionEnCours = true, erreurConnexion = null) }
            try {
                val neuve = api.connecter(login, motDePasse)
                // The session is saved first, then put into the state. charger reads the token
                // from the state, so it must run after this update.
                ecrireSession(neuve)
                _state.update { it.copy(session = neuve, connexionEnCours = false) }
                charger()
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                _state.update { it.copy(connexionEnCours = false, erreurConnexion = e.message ?: "Thor injoignable") }
            }
        }
    }

    fun deconnecter() {
        job?.cancel()
        ecrireSession(null)
        // Replaces the whole state with defaults, which drops the session, the tool list, the
        // counters and the open sheet together.
        _state.value = OutilsState()
    }

    fun choisirStatut(s: StatutThor) {
        if (s == _state.value.statut) return
        // The old status's tools are cleared so they are not shown while the list for the new
        // status is loading.
        _state.update { it.copy(statut = s, outils = emptyList()) }
        charger()
    }

    fun rechercher(texte: String) {
        _state.update { it.copy(recherche = texte) }
    }

    /**
     * Charge fiche + historiques en parallèle, pour **le seul outil ouvert**. Les trois
     * appels partent ensemble.
     */
    fun ouvrir(o: OutilThor) {
        val jeton = _state.value.session?.jeton ?: return
        _state.update { it.copy(ouvert = FicheOutilState(id = o.id, resume = o)) }
        // Only one sheet loads at a time. Opening tool B while tool A is still loading cancels A's
        // three calls.
        jobFiche?.cancel()
        jobFiche = viewModelScope.launch {
            try {
                // coroutineScope: a failed call throws here, into the catches below, instead of
                // failing jobFiche.
                val (ficheDetaillee, historique, pretsTries) = coroutineScope {
                    val fiche = async { api.fiche(jeton, o.id) }
                    val controles = async { api.controles(jeton, o.id) }
                    // Les prêts sont optionnels : une erreur ici donne une liste vide
                    // sans effacer le reste de la fiche.
                    val prets = async { runCatching { api.prets(jeton, o.id) }.getOrDefault(emptyList()) }
                    val ficheDetaillee = fiche.await()
                    // A null date is mapped to an empty string, so controls with no date end up last
                    // in this descending order.
                    val historique = controles.await().sortedByDescending { it.dateControle ?: "" }
                    val pretsTries = prets.await().sortedByDescending { it.dateSortie ?: "" }
                    Triple(ficheDetaillee, historique, pretsTries)
                }
                _state.update {
                    val ouvert = it.ouvert
                    // The result is dropped if the sheet was closed or another tool was opened
                    // meanwhile. Example: open id 5, then open id 7, and a late result for 5 is
                    // ignored.
                    if (ouvert == null || ouvert.id != o.id) it
                    else it.copy(
                        ouvert = FicheOutilState(
                            id = o.id,
                            resume = o,
                            chargement = false,
                            fiche = ficheDetaillee,
                            controles = historique,
                            prets = pretsTries,
                        ),
                    )
                }
            } catch (c: CancellationException) {
                throw c
            } catch (e: ThorSessionExpiree) {
                ecrireSession(null)
                // The whole state is replaced, not updated, so the session is removed from the
                // state and the screen goes back to the sign-in view with only the message.
                _state.value = OutilsState(erreurConnexion = e.message)
            } catch (e: Exception) {
                val message = e.message ?: "Thor injoignable"
                _state.update {
                    val ouvert = it.ouvert
                    if (ouvert == null || ouvert.id != o.id) it
                    else it.copy(ouvert = ouvert.copy(chargement = false, erreur = message))
                }
            }
        }
    }

    fun fermer() {
        jobFiche?.cancel()
        _state.update { it.copy(ouvert = null) }
    }

    /**
     * Fonctionne hors fiche ouverte aussi.
     */
    suspend fun piecesJointes(controleId: Long): List<FichierThor> {
        // Without a session this returns an empty list. Errors from the API call go to the caller.
        val jeton = _state.value.session?.jeton ?: return emptyList()
        return api.fichiersControle(jeton, controleId)
    }

    /**
     * `null` hors session.
     */
    suspend fun contenu(fichierId: Long): ByteArray? {
        val jeton = _state.value.session?.jeton ?: return null
        return api.contenuFichier(jeton, fichierId)
    }

    fun charger() {
        val jeton = _state.value.session?.jeton ?: return
        // Cancelling the previous load stops a slow response for the old status from replacing the
        // list for the new one.
        job?.cancel()
        job = viewModelScope.launch {
            _state.update { it.copy(chargement = true, erreur = null) }
            try {
                val statut = _state.value.statut
                // Compteurs en parallèle de la liste ; coroutineScope makes a failed call throw
                // here, into the catches below, instead of failing job.
                val (liste, compteurs) = coroutineScope {
                    val compteursD = async { api.compteurs(jeton) }
                    val listeBrute = api.outils(jeton, statut)
                    // Ordre alphabétique sur l'identification, insensible à la casse.
                    val liste = listeBrute.sortedBy { it.identification.lowercase() }
                    liste to compteursD.await()
                }
                _state.update {
                    it.copy(chargement = false, outils = liste, compteurs = compteurs)
                }
            } catch (c: CancellationException) {
                throw c
            } catch (e: ThorSessionExpiree) {
                ecrireSession(null)
                _state.value = OutilsState(erreurConnexion = e.message)
            } catch (e: Exception) {
                _state.update {
                    it.copy(chargement = false, erreur = e.message ?: "Thor injoignable")
                }
            }
        }
    }
}
