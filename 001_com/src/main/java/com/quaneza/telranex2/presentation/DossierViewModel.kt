/*
 * Holds screen state for one dossier as a StateFlow that only this class writes, keeps in-memory
 * maps keyed by id or document type, and builds a TarifsTransport whose lambdas all call the
 * repository.
 */
package com.quaneza.telranex2.presentation

import androidx.lifecycle.ViewModel
import com.quaneza.telranex2.data.repository.DossierRepository
import com.quaneza.telranex2.model.DetailEvenement
import com.quaneza.telranex2.model.TarifsTransport
import com.quaneza.telranex2.model.TextesTypes
import com.quaneza.telranex2.model.TypeDocumentBE
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DossierViewModel(
    private val repo: DossierRepository,
    private val dossierId: Long
) : ViewModel() {

    /**
     * Only this class updates _state; observers read it through the read-only state view.
     */
    private val _state = MutableStateFlow(DossierState())
    val state: StateFlow<DossierState> = _state.asStateFlow()

    /**
     * These maps live only as long as this ViewModel and are not persisted.
     */
    private val photosHd = mutableMapOf<Long, ByteArray>()
    private val detailsJournal = mutableMapOf<Long, DetailEvenement>()
    private val pdfsBE = mutableMapOf<TypeDocumentBE, ByteArray>()
    private val pdfsAttachement = mutableMapOf<Long, ByteArray>()

    private var textesTypesLus: TextesTypes? = null

    init {
        // Runs once per instance, at construction.
        recharger()
    }

    /**
     * Each lambda passes its arguments unchanged to the matching repository call.
     */
    private val tarifsTransport = TarifsTransport(
        { repo.prixCoursiers() },
        { d, p -> repo.tarifGeodis(d, p) },
        { repo.communes(it) },
        { d, a -> repo.itineraire(d, a) },
        { t, l, h -> repo.carteGoogle(t, l, h) },
        { repo.prixCarburants() }
    )
}
