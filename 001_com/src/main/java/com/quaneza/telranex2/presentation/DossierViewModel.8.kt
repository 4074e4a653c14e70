/*
 * Keeps one dossier's editing state in a read-only state flow and runs each action through
 * executer, which returns a Job. Each action calls the repository for this dossier, then replaces
 * only the affected part of the state with data reloaded from the repository.
 */
package com.quaneza.telranex2.presentation

import androidx.lifecycle.ViewModel
import com.quaneza.telranex2.data.repository.DossierRepository
import com.quaneza.telranex2.model.TypeDocumentBE
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class DossierViewModel(
	private val repo: DossierRepository,
	private val dossierId: Long
) : ViewModel() {

	private val _state = MutableStateFlow(DossierState())

	val state: StateFlow<DossierState> = _state.asStateFlow()

	fun enregistrer(): Job = executer("Dossier enregistré") {
		// The state is read once, so edits made while saving are not part of this save.
		val s = _state.value
		repo.enregistrerDemandeInfos(dossierId, s.demandeInfos)
		for (b in s.bilans) repo.enregistrerBilan(dossierId, b)
		// The control is reloaded at its current revision after every save.
		val controle = repo.controle(dossierId, s.controle.revision)
		_state.update { it.copy(controle = controle) }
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
		// The list is reloaded from the repository rather than edited in memory.
		_state.update { it.copy(bureauEtudes = repo.bureauEtudes(dossierId)) }
	}

	fun supprimerTigeEcrou(ligneId: Long): Job = executer(null) {
		repo.supprimerTigeEcrou(dossierId, ligneId)
		_state.update { it.copy(ccpu = repo.ccpu(dossierId)) }
	}
}
