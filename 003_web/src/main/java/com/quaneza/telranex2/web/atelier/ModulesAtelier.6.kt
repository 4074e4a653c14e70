/*
 * Provides get and set helpers around Compose MutableState holders for an atelier screen: a
 * certification tab, a tôles inventory, a tiges-écrous inventory, a label print queue, a Zebra
 * printer configuration and an orders tab. Each helper takes its state holder as the first
 * argument, so the state itself belongs to the caller and these functions only read or replace its
 * value. Writing through a setter is what lets Compose recompose any code that read the old value.
 * The one helper with logic, addToLabelQueue, reads the queue, looks for an existing job with the
 * same CCPU id and writes back an extended list.
 */
package com.quaneza.telranex2.web.atelier

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.TigeEcrouItem
import com.quaneza.atelierpresto.model.ToleCategory
import com.quaneza.atelierpresto.model.ToleItem
import com.quaneza.atelierpresto.printing.LabelJob
import com.quaneza.atelierpresto.printing.ZebraPrinterConfig

/**
 * Writes the tab without comparing it to the current one, so passing the tab already shown is
 * allowed.
 */
private fun setOnglet(onglet: MutableState<OngletCertif>, certif: OngletCertif) { onglet.value = certif }




private fun getTolesList(tolesList: MutableState<List<ToleItem>>): List<ToleItem> = tolesList.value

/**
 * Replaces the whole list in one write; because List exposes no mutators, a caller changing one
 * tôle must build a new list and pass it here.
 */
private fun setTolesList(tolesList: MutableState<List<ToleItem>>, list: List<ToleItem>) { tolesList.value = list }



private fun getTolesLoading(tolesLoading: MutableState<Boolean>): Boolean = tolesLoading.value

/**
 * Holds the loading flag on its own, so the caller must clear it when a load finishes or fails.
 */
private fun setTolesLoading(tolesLoading: MutableState<Boolean>, loading: Boolean) { tolesLoading.value = loading }



private fun getTolesError(tolesError: MutableState<String>): String = tolesError.value

/**
 * Error text is kept apart from the list, so writing an error here does not empty getTolesList.
 */
private fun setTolesError(tolesError: MutableState<String>, error: String) { tolesError.value = error }



private fun getTolesReloadKey(tolesReloadKey: MutableState<Int>): Int = tolesReloadKey.value

/**
 * The setter does no arithmetic; the caller computes the next key, for example getTolesReloadKey
 * returns 3 and 4 is passed here.
 */
private fun setTolesReloadKey(tolesReloadKey: MutableState<Int>, key: Int) { tolesReloadKey.value = key }



private fun getSelectedToleId(selectedToleId: MutableState<String>): String = selectedToleId.value

private fun setSelectedToleId(selectedToleId: MutableState<String>, id: String) { selectedToleId.value = id }



// Édition
private fun getEditingTole(editingTole: MutableState<ToleItem>): ToleItem = editingTole.value

/**
 * The type is non-nullable, so this state always holds some ToleItem, even when no edit is under
 * way.
 */
private fun setEditingTole(editingTole: MutableState<ToleItem>, item: ToleItem) { editingTole.value = item }



// Création
private fun getShowNewToleDialog(showNewToleDialog: MutableState<Boolean>): Boolean = showNewToleDialog.value

private fun setShowNewToleDialog(showNewToleDialog: MutableState<Boolean>, show: Boolean) { showNewToleDialog.value = show }



// ─── Suppression ───
private fun getToleToDelete(toleToDelete: MutableState<ToleItem>): ToleItem = toleToDelete.value

/**
 * Also non-nullable: the state always holds a ToleItem, so whether a deletion is pending is not
 * visible from this state.
 */
private fun setToleToDelete(toleToDelete: MutableState<ToleItem>, item: ToleItem) { toleToDelete.value = item }



private fun getToleSearchCoulee(toleSearchCoulee: MutableState<String>): String = toleSearchCoulee.value

private fun setToleSearchCoulee(toleSearchCoulee: MutableState<String>, text: String) { toleSearchCoulee.value = text }



private fun getSelectedEpaisseur(selectedEpaisseur: MutableState<Int?>): Int? = selectedEpaisseur.value

/**
 * Null is a valid thickness and is stored as is, unlike every other state in this file.
 */
private fun setSelectedEpaisseur(selectedEpaisseur: MutableState<Int?>, epaisseur: Int?) { selectedEpaisseur.value = epaisseur }



private fun getSelectedCategoryFilter(selectedCategoryFilter: MutableState<ToleCategory>): ToleCategory = selectedCategoryFilter.value

private fun setSelectedCategoryFilter(selectedCategoryFilter: MutableState<ToleCategory>, category: ToleCategory) { selectedCategoryFilter.value = category }



private fun getSelectedSiteToles(selectedSiteToles: MutableState<SiteImputation>): SiteImputation = selectedSiteToles.value

private fun setSelectedSiteToles(selectedSiteToles: MutableState<SiteImputation>, imputation: SiteImputation) { selectedSiteToles.value = imputation }



private fun getListingNuances(listingNuances: MutableState<Set<ToleCategory>>): Set<ToleCategory> = listingNuances.value

/**
 * Replaces the set of nuances in one write; adding one category means passing the old set plus
 * that category.
 */
private fun setListingNuances(listingNuances: MutableState<Set<ToleCategory>>, nuances: Set<ToleCategory>) { listingNuances.value = nuances }



private fun getTigesEcrousList(tigesEcrousList: MutableState<List<TigeEcrouItem>>): List<TigeEcrouItem> = tigesEcrousList.value

/**
 * Same whole-list replacement as the tôles list, applied to tiges-écrous.
 */
private fun setTigesEcrousList(tigesEcrousList: MutableState<List<TigeEcrouItem>>, list: List<TigeEcrouItem>) { tigesEcrousList.value = list }



private fun getTigesLoading(tigesLoading: MutableState<Boolean>): Boolean = tigesLoading.value

private fun setTigesLoading(tigesLoading: MutableState<Boolean>, loading: Boolean) { tigesLoading.value = loading }



private fun getTigesError(tigesError: MutableState<String>): String = tigesError.value

private fun setTigesError(tigesError: MutableState<String>, error: String) { tigesError.value = error }



private fun getTigesReloadKey(tigesReloadKey: MutableState<Int>): Int = tigesReloadKey.value

/**
 * As with the tôles key, the next value is chosen by the caller.
 */
private fun setTigesReloadKey(tigesReloadKey: MutableState<Int>, key: Int) { tigesReloadKey.value = key }



private fun getSelectedTigeEcrouId(selectedTigeEcrouId: MutableState<String>): String = selectedTigeEcrouId.value

private fun setSelectedTigeEcrouId(selectedTigeEcrouId: MutableState<String>, id: String) { selectedTigeEcrouId.value = id }



// Édition
private fun getEditingTigeEcrou(editingTigeEcrou: MutableState<TigeEcrouItem>): TigeEcrouItem = editingTigeEcrou.value

private fun setEditingTigeEcrou(editingTigeEcrou: MutableState<TigeEcrouItem>, item: TigeEcrouItem) { editingTigeEcrou.value = item }



// Création
private fun getShowNewTigeEcrouDialog(showNewTigeEcrouDialog: MutableState<Boolean>): Boolean = showNewTigeEcrouDialog.value

private fun setShowNewTigeEcrouDialog(showNewTigeEcrouDialog: MutableState<Boolean>, show: Boolean) { showNewTigeEcrouDialog.value = show }



// ─── Suppression ───
private fun getTigeEcrouToDelete(tigeEcrouToDelete: MutableState<TigeEcrouItem>): TigeEcrouItem = tigeEcrouToDelete.value

/**
 * Kept separate from editingTigeEcrou, so an item can be marked for deletion while another is
 * being edited.
 */
private fun setTigeEcrouToDelete(tigeEcrouToDelete: MutableState<TigeEcrouItem>, item: TigeEcrouItem) { tigeEcrouToDelete.value = item }



private fun getFilterRepere(filterRepere: MutableState<String>): String = filterRepere.value

/**
 * Repère and order-number filters are stored separately, so clearing one leaves the other in
 * place.
 */
private fun setFilterRepere(filterRepere: MutableState<String>, text: String) { filterRepere.value = text }



private fun getFilterNoCommande(filterNoCommande: MutableState<String>): String = filterNoCommande.value

private fun setFilterNoCommande(filterNoCommande: MutableState<String>, text: String) { filterNoCommande.value = text }



private fun getSelectedSiteTE(selectedSiteTE: MutableState<SiteImputation>): SiteImputation = selectedSiteTE.value

private fun setSelectedSiteTE(selectedSiteTE: MutableState<SiteImputation>, imputation: SiteImputation) { selectedSiteTE.value = imputation }



private fun getSelectedNuanceTE(selectedNuanceTE: MutableState<NuanceTigeEcrou>): NuanceTigeEcrou = selectedNuanceTE.value

/**
 * Replaces the nuance filter for tiges-écrous, held independently of the tôles category filter.
 */
private fun setSelectedNuanceTE(selectedNuanceTE: MutableState<NuanceTigeEcrou>, ecrou: NuanceTigeEcrou) { selectedNuanceTE.value = ecrou }



// ─── File d'impression ───
private fun getLabelQueue(labelQueue: MutableState<List<LabelJob>>): List<LabelJob> = labelQueue.value

/**
 * Queue writes go through here so that addToLabelQueue and the caller share one point of
 * replacement.
 */
private fun setLabelQueue(labelQueue: MutableState<List<LabelJob>>, list: List<LabelJob>) { labelQueue.value = list }



private fun getPrinterConfig(printerConfig: MutableState<ZebraPrinterConfig>): ZebraPrinterConfig = printerConfig.value

/**
 * Swaps the whole printer configuration object; changing one setting means passing a full new
 * configuration.
 */
private fun setPrinterConfig(printerConfig: MutableState<ZebraPrinterConfig>, config: ZebraPrinterConfig) { printerConfig.value = config }

// Ajoute l'élément à la file s'il a un id CCPU et n'y figure pas déjà
private fun addToLabelQueue(labelQueue: MutableState<List<LabelJob>>, item: TigeEcrouItem) {
    // apiIdOf returns null for an item with no CCPU id, and the elvis return then leaves the queue
    // untouched.
    val id = CcpuApi.apiIdOf(item) ?: return
    // Duplicates are judged on idCCPU alone: if a job with id 42 is already queued, a second item
    // with id 42 is dropped even if its other fields differ.
    if (getLabelQueue(labelQueue).none { it.idCCPU == id }) {
        // Appending with + builds a new list, so the state receives a new value instead of an
        // in-place change, and the new job goes to the end after the ones already queued.
        setLabelQueue(labelQueue, getLabelQueue(labelQueue) + LabelJob(item, id))
    }
}


/**
 * Reads the orders tab, a separate state of type OngletCommandes from the certification tab
 * written by setOnglet.
 */
private fun getOngletCommandes(onglet: MutableState<OngletCommandes>): OngletCommandes = onglet.value
