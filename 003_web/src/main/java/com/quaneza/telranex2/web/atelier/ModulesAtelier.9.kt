/*
 * Helpers for the workshop modules: they remove certificate sheets and rod/nut items, pick and
 * render the supplier-orders tab, and switch the transport screen. All state lives in MutableState
 * holders that the caller owns and passes in. The four order tabs share one orders list, and each
 * tab writes back a whole new list rather than editing it in place.
 */
package com.quaneza.telranex2.web.atelier

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.model.TigeEcrouItem
import com.quaneza.atelierpresto.model.ToleItem
import com.quaneza.atelierpresto.ui.CommandesFournisseurScreen
import com.quaneza.atelierpresto.ui.DemandesPrixScreen
import com.quaneza.atelierpresto.ui.FournisseursScreen
import com.quaneza.atelierpresto.ui.ProduitsScreen
import com.quaneza.expexpress.AppViewModel
import com.quaneza.expexpress.Ecran

// ---------- Certificats ----------

// Removes the sheet from the list and clears the selection if it pointed to it.
private fun deleteToleFromCertificats(
    tole: ToleItem,
    tolesList: MutableState<List<ToleItem>>,
    selectedToleId: MutableState<String?>,
    toleToDelete: MutableState<ToleItem?>,
) {
    // The filter keeps every item whose id differs, so all entries with that id are removed, and
    // the call changes nothing if the id is absent.
    setCertificatsTolesList(tolesList, certificatsTolesList(tolesList).filter { it.id != tole.id })
    // The selection is cleared only when it pointed at the deleted id, so selecting another item
    // survives the delete.
    if (certificatsSelectedToleId(selectedToleId) == tole.id) setCertificatsSelectedToleId(selectedToleId, null)
    // The pending-delete holder is reset last, after the list and selection are already
    // consistent.
    setCertificatsToleToDelete(toleToDelete, null)
}

/**
 * Works like the sheet removal: it filters by id, clears a matching selection, then resets the
 * pending delete.
 */
private fun deleteTigeEcrouFromCertificats(
    tige: TigeEcrouItem,
    tigesEcrousList: MutableState<List<TigeEcrouItem>>,
    selectedTigeEcrouId: MutableState<String?>,
    tigeEcrouToDelete: MutableState<TigeEcrouItem?>,
) {
    setCertificatsTigesEcrousList(tigesEcrousList, certificatsTigesEcrousList(tigesEcrousList).filter { it.id != tige.id })
    if (certificatsSelectedTigeEcrouId(selectedTigeEcrouId) == tige.id) setCertificatsSelectedTigeEcrouId(selectedTigeEcrouId, null)
    setCertificatsTigeEcrouToDelete(tigeEcrouToDelete, null)
}

// ---------- Commandes & fournisseurs ----------

private fun selectCommandesOnglet(onglet: MutableState<OngletCommandes>, index: Int) {
    // The index maps to enum declaration order, so 0 gives the first declared entry. An index
    // outside the entries throws IndexOutOfBoundsException.
    setCommandesOnglet(onglet, OngletCommandes.entries[index])
}

/**
 * This and the next three helpers are identical: each replaces the shared list wholesale with what
 * its screen returned.
 */
private fun commandesListFromCommandes(
    commandes: MutableState<List<CommandeFournisseur>>,
    list: List<CommandeFournisseur>,
) {
    setCommandesList(commandes, list)
}

private fun commandesListFromDemandesPrix(
    commandes: MutableState<List<CommandeFournisseur>>,
    list: List<CommandeFournisseur>,
) {
    setCommandesList(commandes, list)
}

private fun commandesListFromFournisseurs(
    commandes: MutableState<List<CommandeFournisseur>>,
    list: List<CommandeFournisseur>,
) {
    setCommandesList(commandes, list)
}

private fun commandesListFromProduits(
    commandes: MutableState<List<CommandeFournisseur>>,
    list: List<CommandeFournisseur>,
) {
    setCommandesList(commandes, list)
}

@Composable
private fun commandesOngletContent(onglet: OngletCommandes, commandes: MutableState<List<CommandeFournisseur>>) {
    // Every branch passes the same state, so a change saved in one tab shows when another tab is
    // opened.
    when (onglet) {
        OngletCommandes.COMMANDES -> CommandesFournisseurScreen(
            commandesList(commandes),
        ) { list -> commandesListFromCommandes(commandes, list) }
        OngletCommandes.DEMANDES_PRIX -> DemandesPrixScreen(
            commandesList(commandes),
        ) { list -> commandesListFromDemandesPrix(commandes, list) }
        OngletCommandes.FOURNISSEURS -> FournisseursScreen(
            commandesList(commandes),
        ) { list -> commandesListFromFournisseurs(commandes, list) }
        OngletCommandes.PRODUITS -> ProduitsScreen(
            commandesList(commandes),
        ) { list -> commandesListFromProduits(commandes, list) }
    }
}

// ---------- Transport ----------

private fun selectEcranFromTransport(
    expExpress: AppViewModel,
    ecrans: List<Ecran>,
    ecranIndex: Int,
) {
    // The index must be within the ecrans list, or indexing throws.
    expExpress.setEcran(ecrans[ecranIndex])
}
