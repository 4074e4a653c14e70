/*
 * Holds the UI state of one dossier and runs repository calls for it: deleting a sheet line, then
 * refreshing the CCPU, and opening BE PDFs. PDFs already downloaded are kept in a map keyed by
 * document type, so ouvrirPdfBE and ouvrirDetailsDebitMatiere can serve repeat requests without
 * another repository call.
 */
package com.quaneza.telranex2.presentation

import androidx.lifecycle.ViewModel
import com.quaneza.telranex2.data.repository.DossierRepository
import com.quaneza.telranex2.model.TypeDocumentBE
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class DossierViewModel(
    private val repo: DossierRepository,
    private val dossierId: Long,
) : ViewModel() {

    /**
     * Changes go through update, so each copy is built from the latest value.
     */
    private val _state = MutableStateFlow(DossierState())
    val state: StateFlow<DossierState> = _state

    // Cache mémoire des PDF BE déjà téléchargés, par type de document
    private val pdfsBE = mutableMapOf<TypeDocumentBE, ByteArray>()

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
            it.copy(fenetreDebitMatiere = FenetreDebitMatiere(
                if (enCache != null) PdfFenetre.Disponible(enCache) else PdfFenetre.Chargement,
            ))
        }
        if (enCache == null) chargerPdfDebitMatiere()
        // Details load on every call, while the PDF loads only on a cache miss.
        chargerDetailsDebitMatiere()
    }
}
