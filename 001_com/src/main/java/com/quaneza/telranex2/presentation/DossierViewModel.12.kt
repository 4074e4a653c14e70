/*
 * Keeps the quote editor's state in a single StateFlow that changes only through atomic updates.
 * Edits stay in memory until enregistrerDevis or dupliquerDevis sends the quote to the repository
 * in a coroutine. The quote is then read back, and the stored copy, its journal, its indices and a
 * banner message go into the state. The enregistrementDevis flag is raised before the call and
 * lowered on success or failure, so a second call is refused while one is running.
 */
package com.quaneza.telranex2.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quaneza.telranex2.data.repository.DossierRepository
import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.model.TarifsTransport
import com.quaneza.telranex2.model.TextesTypes
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DossierViewModel : ViewModel() {
    private val repo = DossierRepository()
    /**
     * Every change goes through update, which reapplies its lambda to the latest value if another
     * update wins the race. Concurrent callers therefore don't lose each other's fields.
     */
    private val _state = MutableStateFlow(DossierState())
    val state: StateFlow<DossierState> = _state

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
                numeroDevisOrigine = null,
                versionDevis = null
            )
        }
    }

    /** Efface le bandeau du dernier enregistrement de devis. */
    fun effacerMessageDevis() = _state.update { it.copy(messageDevis = null) }

    /** Version PDF d'impression du devis enregistré sous ce numéro. */
    suspend fun pdfImpressionDevis(numero: Long): ByteArray? = repo.pdfImpressionDevis(numero)

    /**
     * Textes types, chargés une fois puis gardés en mémoire.
     */
    private var textesTypesLus: TextesTypes? = null
    /**
     * The first successful call stores the result, and later calls skip the repository. If the
     * repository throws, nothing is stored and the next call tries again.
     */
    suspend fun textesTypes(): TextesTypes = textesTypesLus ?: repo.textesTypes().also { textesTypesLus = it }

    /** Tarifs de transport. */
    lateinit var tarifsTransport: TarifsTransport
        private set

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
                val luEnBase = repo.devis(numero)
                    ?: throw IllegalStateException("Devis N° $numero introuvable après la duplication.")
                _state.update {
                    it.copy(
                        enregistrementDevis = false,
                        devis = it.devis?.let { luEnBase.devis },
                        journalDevis = luEnBase.journal,
                        indicesDevis = luEnBase.indices,
                        messageDevis = "Devis N° ${devis.numero} dupliqué : voici le devis N° $numero",
                        numeroDevisOrigine = devis.numero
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
                    enregistrerEtRelire(repo, devis, utilisateur, journal, indices)
                _state.update {
                    it.copy(
                        enregistrementDevis = false,
                        devis = it.devis?.let { luEnBase.devis },
                        journalDevis = luEnBase.journal ?: it.journalDevis,
                        indicesDevis = luEnBase.indices ?: it.indicesDevis,
                        messageDevis = message,
                        versionDevis = luEnBase.devis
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
        _state.update { it.copy(detailsDebitMatiere = null) }
}
