/*
 * Picks and hosts one workshop module screen for the logged-in session user, and gathers the small
 * state helpers that the certificate and order screens pass to their children as callbacks.
 * EcranModuleAtelier reads the session user on each composition. With no user it shows the login
 * screen; otherwise it draws the chosen module under a full-screen loading overlay. Each helper
 * takes the MutableState it acts on as its first argument, so the calling composable owns that
 * state and hands it in. Most helpers forward one value to a setter, while several turn a second
 * click on the current choice into a reset to null or a removal from a set.
 */
package com.quaneza.telranex2.web.atelier

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.TigeEcrouItem
import com.quaneza.atelierpresto.model.ToleCategory
import com.quaneza.atelierpresto.model.ToleItem
import com.quaneza.atelierpresto.printing.ZebraPrinterConfig
import com.quaneza.atelierpresto.ui.ApiLoadingWheel
import com.quaneza.atelierpresto.ui.ConnexionScreen
import com.quaneza.atelierpresto.ui.canvas
import com.quaneza.expexpress.AppViewModel

// ---------- État ----------

private fun setOngletCommandes(onglet: MutableState<OngletCommandes>, commandes: OngletCommandes) {
    // Writing value on a MutableState that composition reads schedules those readers to recompose.
    onglet.value = commandes
}

private fun getCommandes(commandes: MutableState<List<CommandeFournisseur>>): List<CommandeFournisseur> {
    // When called during composition, reading value subscribes the calling scope to later writes
    // of this list.
    return commandes.value
}

private fun setCommandes(commandes: MutableState<List<CommandeFournisseur>>, list: List<CommandeFournisseur>) {
    commandes.value = list
}

@Composable
fun EcranModuleAtelier(module: ModuleAtelier, expExpress: AppViewModel) {
    val user = Session.utilisateur
    // L’écran d’atelier est protégé : sans utilisateur connecté, on affiche l’écran de connexion.
    if (user == null) {
        ConnexionScreen()
        // Returning here skips the whole Box, so the global loading overlay never covers the login
        // screen.
        return
    }
    // Racine plein écran : le fond occupe tout l’espace et le spinner prend la taille de la boîte sans influer sur sa mesure.
    Box(
        modifier = Modifier.fillMaxSize().background(canvas),
        contentAlignment = Alignment.TopStart,
    ) {
        // Réinitialise tout l’état du module (sélections, formulaires…) à chaque
        // changement d’utilisateur — y compris une reconnexion avec un autre compte.
        key(user.login) {
            // Each module gets the user already checked as non-null; only the transport module
            // also receives the AppViewModel.
            when (module) {
                ModuleAtelier.CERTIFICATS -> ModuleCertificats(user)
                ModuleAtelier.COMMANDES -> ModuleCommandes(user)
                ModuleAtelier.TRANSPORT -> ModuleTransport(user, expExpress)
            }
        }
        // Spinner global d’attente des appels API, superposé au-dessus de tout.
        ApiLoadingWheel(Modifier.matchParentSize())
    }
}

// ---------- Module Certificats ----------

/** Transition entre onglets : fondu entrant de 220 ms, fondu sortant de 120 ms. */
private fun ongletsTransition(scope: AnimatedContentTransitionScope<*>): ContentTransform {
    // Both fades start together: the old tab is gone after 120 ms while the new one keeps fading
    // in until 220 ms, so the two overlap only briefly.
    return fadeIn(animationSpec = tween(220)) togetherWith
        fadeOut(animationSpec = tween(120))
}

@Composable
private fun ongletsContent(contenu: @Composable (Any?) -> Unit, scope: AnimatedContentScope, it: Any?) {
    // Only the target value is passed on to contenu, so the tab content is drawn the same way
    // whatever transition is running.
    contenu(it)
}

private fun selectOngletCertif(onglet: MutableState<OngletCertif>, index: Int) {
    // The index is the tab's position in the declaration order of OngletCertif, e.g. 0 picks the
    // first declared tab; an index outside entries throws IndexOutOfBoundsException.
    setOngletCertif(onglet, OngletCertif.entries[index])
}

private fun onToleSearchChanged(toleSearchCoulee: MutableState<String>, text: String) {
    setToleSearchCoulee(toleSearchCoulee, text)
}

private fun onEpaisseurClicked(selectedEpaisseur: MutableState<Int?>, epaisseur: Int) {
    val courante = getSelectedEpaisseur(selectedEpaisseur)
    // Clicking the selected thickness again clears it: with 3 selected, a click on 3 stores null
    // and a click on 5 stores 5.
    setSelectedEpaisseur(selectedEpaisseur, if (courante == epaisseur) null else epaisseur)
}

private fun onCategoryFilterClicked(selectedCategoryFilter: MutableState<ToleCategory?>, category: ToleCategory) {
    // Same toggle rule as thickness: clicking the active category again removes the filter instead
    // of applying it twice.
    setSelectedCategoryFilter(
        selectedCategoryFilter,
        if (getSelectedCategoryFilter(selectedCategoryFilter) == category) null else category,
    )
}

private fun onSiteTolesClicked(selectedSiteToles: MutableState<SiteImputation>, imputation: SiteImputation) {
    // Unlike the thickness and category filters, a site cannot be deselected: clicking the current
    // site stores it again.
    setSelectedSiteToles(selectedSiteToles, imputation)
}

private fun onToleSelected(selectedToleId: MutableState<String>, tole: ToleItem) {
    setSelectedToleId(selectedToleId, tole.id)
}

private fun onToleEdit(selectedToleId: MutableState<String>, editingTole: MutableState<ToleItem?>, tole: ToleItem) {
    // The edited sheet also becomes the selected one, so the selection and the editor refer to the
    // same item id.
    setSelectedToleId(selectedToleId, tole.id)
    setEditingTole(editingTole, tole)
}

private fun onToleDelete(toleToDelete: MutableState<ToleItem?>, tole: ToleItem) {
    // Only records the sheet pending deletion; this helper removes nothing itself.
    setToleToDelete(toleToDelete, tole)
}

private fun onFilterRepereChanged(filterRepere: MutableState<String>, text: String) {
    setFilterRepere(filterRepere, text)
}

private fun onFilterNoCommandeChanged(filterNoCommande: MutableState<String>, text: String) {
    setFilterNoCommande(filterNoCommande, text)
}

private fun onSiteTESelected(selectedSiteTE: MutableState<SiteImputation>, imputation: SiteImputation) {
    setSelectedSiteTE(selectedSiteTE, imputation)
}

private fun onNuanceTESelected(selectedNuanceTE: MutableState<NuanceTigeEcrou?>, nuance: NuanceTigeEcrou) {
    // Choosing the current grade again stores null, so that no grade filter remains.
    setSelectedNuanceTE(
        selectedNuanceTE,
        if (getSelectedNuanceTE(selectedNuanceTE) == nuance) null else nuance,
    )
}

private fun onTigeEcrouSelected(selectedTigeEcrouId: MutableState<String>, tige: TigeEcrouItem) {
    setSelectedTigeEcrouId(selectedTigeEcrouId, tige.id)
}

private fun onTigeEcrouEdit(
    selectedTigeEcrouId: MutableState<String>,
    editingTigeEcrou: MutableState<TigeEcrouItem?>,
    tige: TigeEcrouItem,
) {
    // As with sheets, the bar being edited also becomes the selected one.
    setSelectedTigeEcrouId(selectedTigeEcrouId, tige.id)
    setEditingTigeEcrou(editingTigeEcrou, tige)
}

private fun onTigeEcrouDelete(tigeEcrouToDelete: MutableState<TigeEcrouItem?>, tige: TigeEcrouItem) {
    setTigeEcrouToDelete(tigeEcrouToDelete, tige)
}

private fun onTigeEcrouLabel(
    labelQueue: MutableState<List<TigeEcrouItem>>,
    onglet: MutableState<OngletCertif>,
    tige: TigeEcrouItem,
) {
    // Queuing and switching tabs happen in one call, so a single action both adds the label and
    // brings up the labels tab.
    addToLabelQueue(labelQueue, tige)
    // Bascule directement sur l'onglet Étiquettes après avoir ajouté à la file.
    setOngletCertif(onglet, OngletCertif.ETIQUETTES)
}

private fun onSiteTEChosen(selectedSiteTE: MutableState<SiteImputation>, imputation: SiteImputation) {
    setSelectedSiteTE(selectedSiteTE, imputation)
}

private fun onLabelQueueChanged(labelQueue: MutableState<List<TigeEcrouItem>>, list: List<TigeEcrouItem>) {
    // Replaces the whole queue with list, unlike onTigeEcrouLabel, which appends one item.
    setLabelQueue(labelQueue, list)
}

private fun onPrinterConfigChanged(printerConfig: MutableState<ZebraPrinterConfig?>, config: ZebraPrinterConfig) {
    // Always stores a non-null config; the state type allows null, but this path never writes it.
    setPrinterConfig(printerConfig, config)
}

private fun onSiteTolesChosen(selectedSiteToles: MutableState<SiteImputation>, imputation: SiteImputation) {
    setSelectedSiteToles(selectedSiteToles, imputation)
}

private fun onListingNuanceToggled(listingNuances: MutableState<Set<ToleCategory>>, n: ToleCategory) {
    // Set toggle: with {A}, toggling A gives the empty set and toggling B gives {A, B}.
    setListingNuances(
        listingNuances,
        if (getListingNuances(listingNuances).contains(n)) getListingNuances(listingNuances) - n else getListingNuances(listingNuances) + n,
    )
}
