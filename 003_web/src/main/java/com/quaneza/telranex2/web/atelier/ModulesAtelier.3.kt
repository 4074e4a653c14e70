/*
 * Holds the state of a workshop certificates module with four tabs: sheets ("tôles"), rods/nuts, a
 * label print queue and a sheet listing. ModuleCertificats owns all the remembered state and hands
 * it down as values plus callbacks, so the child views never change the lists themselves. Two
 * LaunchedEffect blocks load each list from CcpuApi for the selected site, and reload it when the
 * site or a retry counter changes. The dialogs drawn after the tab column are driven by nullable
 * "editing" or "to delete" fields and by boolean flags. Saves go through CcpuApi before the local
 * lists are patched.
 */
package com.quaneza.telranex2.web.atelier

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.filled.Hardware
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Print
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.TigeEcrouItem
import com.quaneza.atelierpresto.model.ToleCategory
import com.quaneza.atelierpresto.model.ToleItem
import com.quaneza.atelierpresto.model.Utilisateur
import com.quaneza.atelierpresto.printing.LabelJob
import com.quaneza.atelierpresto.printing.ZebraLabels
import com.quaneza.atelierpresto.printing.ZebraPrinterConfig
import com.quaneza.atelierpresto.sendRawToPrinter
import com.quaneza.atelierpresto.ui.ConfirmDeleteDialog
import com.quaneza.atelierpresto.ui.FicheTigesEcrousDialog
import com.quaneza.atelierpresto.ui.FicheTolesDialog
import com.quaneza.telranex2.web.theme.VColors
import kotlinx.coroutines.CancellationException

/**
 * Every state variable lives in remember, so it survives recomposition but is reset when this
 * composable leaves the composition; nothing here persists it.
 */
@Composable
private fun ModuleCertificats(utilisateur: Utilisateur) {
    // The tab bar selects by ordinal and maps back with OngletCertif.entries, so the enum order
    // must match the order of the menus list.
    var onglet by remember { mutableStateOf(OngletCertif.TOLES) }

    // --- Tôles : liste chargée depuis le serveur, selon le site d'imputation ---
    var tolesList by remember { mutableStateOf<List<ToleItem>>(emptyList()) }
    // Starts true so the first composition shows a loading state before the effect has run.
    var tolesLoading by remember { mutableStateOf(true) }
    // Null means no error; the load effect sets it from the exception message.
    var tolesError by remember { mutableStateOf<String?>(null) }
    // Only ever incremented, by the retry callbacks; changing it restarts the load effect even
    // when the site is unchanged.
    var tolesReloadKey by remember { mutableStateOf(0) }
    // The selection is kept by id rather than by item, so it survives the list being replaced by a
    // fresh copy.
    var selectedToleId by remember { mutableStateOf<String?>(null) }
    // Non-null opens the view/edit dialog; both the Tôles tab and the listing tab set it.
    var editingTole by remember { mutableStateOf<ToleItem?>(null) }
    var showNewToleDialog by remember { mutableStateOf(false) }
    // Non-null opens the delete confirmation; it is set back to null on confirm or cancel.
    var toleToDelete by remember { mutableStateOf<ToleItem?>(null) }
    var toleSearchCoulee by remember { mutableStateOf("") }
    // Filtre d'épaisseur sur la liste ; `null` = aucun filtre.
    var selectedEpaisseur by remember { mutableStateOf<String?>(null) }

    // Filtre de nuance ; null = toutes les nuances. Sert aussi de nuance initiale d'une
    // nouvelle tôle.
    var selectedCategoryFilter by remember { mutableStateOf<ToleCategory?>(null) }

    // Site d'imputation des tôles ; le changer recharge la liste.
    var selectedSiteToles by remember { mutableStateOf(SiteImputation.SAINT_ROMAIN) }

    // Nuances affichées en vue liste (toutes par défaut).
    var listingNuances by remember { mutableStateOf(ToleCategory.entries.toSet()) }

    // --- Tiges / Écrous : même logique, PAR site d'imputation ---
    var tigesEcrousList by remember { mutableStateOf<List<TigeEcrouItem>>(emptyList()) }
    // Mirrors the sheet fields above for the rod/nut list, with its own loading flag, error and
    // retry key.
    var tigesLoading by remember { mutableStateOf(true) }
    var tigesError by remember { mutableStateOf<String?>(null) }
    var tigesReloadKey by remember { mutableStateOf(0) }
    var selectedTigeEcrouId by remember { mutableStateOf<String?>(null) }
    var editingTigeEcrou by remember { mutableStateOf<TigeEcrouItem?>(null) }
    var showNewTigeEcrouDialog by remember { mutableStateOf(false) }
    var tigeEcrouToDelete by remember { mutableStateOf<TigeEcrouItem?>(null) }
    // An empty string means the text filter is off.
    var filterRepere by remember { mutableStateOf("") }
    var filterNoCommande by remember { mutableStateOf("") }
    var selectedSiteTE by remember { mutableStateOf(SiteImputation.SAINT_ROMAIN) }

    // Filtre optionnel par nuance ; null = pas de filtre de nuance.
    var selectedNuanceTE by remember { mutableStateOf<String?>(null) }

    // --- Étiquettes à imprimer et configuration de l'imprimante Zebra ---
    var labelQueue by remember { mutableStateOf<List<LabelJob>>(emptyList()) }
    // Printer settings are held only here; both the Étiquettes tab and direct printing from a
    // rod/nut dialog read this value.
    var printerConfig by remember { mutableStateOf(ZebraPrinterConfig()) }

    // Recharge des tôles à chaque changement de site ou demande de rechargement.
    val siteToles = selectedSiteToles
    // Keys are the site and the retry counter: a change cancels the running load and starts a new
    // one. Example: switching site mid-load cancels the first call, and the new run sets loading
    // back to true.
    LaunchedEffect(siteToles, tolesReloadKey) {
        tolesLoading = true
        tolesError = null
        try {
            // Reads selectedSiteToles, which equals the siteToles key captured for this run.
            tolesList = CcpuApi.listToles(selectedSiteToles)
            // A fresh list invalidates the old selection, so it is cleared only after a successful
            // load.
            selectedToleId = null
        } catch (e: CancellationException) {
            // Propage l'annulation (changement d'identité du LaunchedEffect).
            throw e
        } catch (e: Throwable) {
            // Tout autre échec : message d'erreur affiché.
            tolesError = e.message ?: "Erreur inconnue"
        }
        // Reached after success or after a non-cancellation failure; a cancelled run skips it and
        // leaves the flag to the run that replaced it.
        tolesLoading = false
    }

    val siteTE = selectedSiteTE
    // Same load pattern as for the sheets, keyed on the rod/nut site and its own retry counter.
    LaunchedEffect(siteTE, tigesReloadKey) {
        tigesLoading = true
        tigesError = null
        try {
            tigesEcrousList = CcpuApi.listTigesEcrous(selectedSiteTE)
            selectedTigeEcrouId = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Cancellation is rethrown above, so a cancelled load never shows up as an error.
            tigesError = e.message ?: "Erreur inconnue"
        }
        tigesLoading = false
    }

    // Rebuilt on every recomposition, so the counters follow the lists. For labels, two jobs with
    // 2 and 3 copies show 5. The listing counter skips hors-stock sheets, so 10 sheets with 3 hors
    // stock show 7.
    val menus = listOf(
        SousMenu("Tôles", Icons.Filled.Layers, VColors.bleu, tolesList.size),
        SousMenu(
            "Tiges / Écrous",
            Icons.Filled.Hardware,
            VColors.violet,
            tigesEcrousList.size
        ),
        // Compteur : nombre total d'exemplaires en file.
        SousMenu("Étiquettes", Icons.Filled.Print, VColors.sarcelle, labelQueue.sumOf { it.copies }),
        // Compteur du listing : les tôles HORS STOCK sont exclues.
        SousMenu(
            "Listing tôles",
            Icons.AutoMirrored.Filled.ListAlt,
            VColors.orangeTitre,
            tolesList.count { !it.isHorsStock })
    )


    Column(Modifier.fillMaxSize()) {
        // Receives the current tab's ordinal; onSelect turns the chosen index back into a tab
        // through OngletCertif.entries.
        BarreSousMenu(
            menus,
            onglet.ordinal,
            utilisateur,
            onSelect = { onglet = OngletCertif.entries[it] },
        )
        // Onglets draws the current tab's content through this lambda, which receives the tab
        // value.
        Onglets(onglet) { tab ->
            when (tab) {
                // The nuance toggle removes a category if it is present and adds it if it is
                // absent; "select all" restores every ToleCategory entry.
                OngletCertif.TOLES -> SelectionToleVue(
                    tolesList = tolesList,
                    tolesLoading = tolesLoading,
                    tolesError = tolesError,
                    onRetryToles = { tolesReloadKey++ },
                    selectedToleId = selectedToleId,
                    onSelectTole = { selectedToleId = it?.id },
                    onEditTole = { editingTole = it },
                    onNewTole = { showNewToleDialog = true },
                    onDeleteTole = { toleToDelete = it },
                    toleSearchCoulee = toleSearchCoulee,
                    onToleSearchCouleeChange = { toleSearchCoulee = it },
                    toleSearchEpaisseur = selectedEpaisseur,
                    onToleSearchEpaisseurChange = { selectedEpaisseur = it },
                    selectedCategoryFilter = selectedCategoryFilter,
                    onCategoryFilterChange = { selectedCategoryFilter = it },
                    selectedSite = selectedSiteToles,
                    onSiteChange = { selectedSiteToles = it },
                    listingNuances = listingNuances,
                    onToggleListingNuance = {
                        listingNuances = if (it in listingNuances) listingNuances - it else listingNuances + it
                    },
                    onSelectAllListingNuances = { listingNuances = ToleCategory.entries.toSet() },
                )

                // The rod/nut view gets only values and setters; filtering by repère, order number
                // and nuance is left to that view.
                OngletCertif.TIGES_ECROUS -> SelectionTigeEcrouVue(
                    tigesEcrousList = tigesEcrousList,
                    tigesLoading = tigesLoading,
                    tigesError = tigesError,
                    onRetryTigesEcrous = { tigesReloadKey++ },
                    selectedTigeEcrouId = selectedTigeEcrouId,
                    onSelectTigeEcrou = { selectedTigeEcrouId = it?.id },
                    onEditTigeEcrou = { editingTigeEcrou = it },
                    onNewTigeEcrou = { showNewTigeEcrouDialog = true },
                    onDeleteTigeEcrou = { tigeEcrouToDelete = it },
                    filterRepere = filterRepere,
                    onFilterRepereChange = { filterRepere = it },
                    filterNoCommande = filterNoCommande,
                    onFilterNoCommandeChange = { filterNoCommande = it },
                    selectedSite = selectedSiteTE,
                    onSiteChange = { selectedSiteTE = it },
                    filterNuance = selectedNuanceTE,
                    onFilterNuanceChange = { selectedNuanceTE = it },
                )

                // A copy change maps every job equal to the item to a copy with the new count,
                // while removal uses List minus, which drops only the first equal job.
                OngletCertif.ETIQUETTES -> EtiquettesVue(
                    queue = labelQueue,
                    onChangeCopies = { item, copies ->
                        labelQueue = labelQueue.map { if (it == item) it.copy(copies = copies) else it }
                    },
                    onRemove = { item -> labelQueue = labelQueue - item },
                    onClear = { labelQueue = emptyList() },
                    printerConfig = printerConfig,
                    onChangePrinterConfig = { printerConfig = it },
                )

                // Shares tolesList and the edit, delete and retry state with the Tôles tab, so the
                // dialogs below serve both tabs.
                OngletCertif.LISTING_TOLES -> com.quaneza.atelierpresto.ui.ListingTolesVue(
                    toles = tolesList,
                    selectedCategories = listingNuances,
                    onEditTole = { editingTole = it },
                    onAddTole = { showNewToleDialog = true },
                    onDeleteTole = { toleToDelete = it },
                    tolesError = tolesError,
                    onRetry = { tolesReloadKey++ },
                )
            }
        }
    }

    // --- Dialogue Nouvelle tôle (site sélectionné par défaut) → enregistrement API ---
    if (showNewToleDialog) {
        // A new sheet takes the site chosen in the selector, and its initial category falls back
        // to MULTI_6 when no nuance filter is set.
        val newSite = selectedSiteToles
        // onSave calls CcpuApi.saveTole first, so the list, the selection and the dialog flag
        // change only if that call returns.
        FicheTolesDialog(
            tole = null,
            site = newSite,
            initialCategory = selectedCategoryFilter ?: ToleCategory.MULTI_6,
            onCancel = { showNewToleDialog = false },
            onSave = { nouvelle, bons ->
                val saved = CcpuApi.saveTole(nouvelle, bons)
                tolesList = listOf(saved) + tolesList
                selectedToleId = saved.id
                showNewToleDialog = false
            },
        )
    }

    // --- Dialogue Voir/Modifier la fiche tôle ---
    editingTole?.let { tole ->
        val site = tole.site
        // An existing sheet opens with its own site, not the selector's.
        FicheTolesDialog(
            tole = tole,
            site = site,
            onCancel = { editingTole = null },
            onSave = { modifiee, bons ->
                val saved = CcpuApi.saveTole(modifiee, bons)
                tolesList = tolesList.map { if (it.id == modifiee.id) saved else it }
                if (selectedToleId == modifiee.id) {
                    // The selection follows the id returned by the server, in case it differs from
                    // the id of the edited sheet.
                    selectedToleId = saved.id
                }
                editingTole = null
            },
        )
    }

    // Impression directe d'une étiquette depuis la fiche, sans passer par la file ; la pièce
    // doit déjà avoir un identifiant serveur.
    val imprimerEtiquette: suspend (TigeEcrouItem) -> Unit = { t ->
        val id = CcpuApi.apiIdOf(t)
            ?: throw IllegalStateException("Enregistrez la fiche avant d'imprimer son étiquette.")
        sendRawToPrinter(
            printerConfig.host.trim(),
            printerConfig.port,
            ZebraLabels.zpl(listOf(LabelJob(t, id)), printerConfig.dpi)
        )
    }

    // --- Dialogue Nouvelle tige / écrou (site par défaut = sélecteur) → enregistrement API ---
    if (showNewTigeEcrouDialog) {
        // The dialog gets the current rod/nut list and the selector's site. Printing from it goes
        // through imprimerEtiquette, which throws while the item has no API id, because the label
        // is built with that id.
        FicheTigesEcrousDialog(
            existing = null,
            existantsRepereNue = tigesEcrousList,
            site = selectedSiteTE,
            onCancel = { showNewTigeEcrouDialog = false },
            onSave = { nouvelle, bon ->
                val saved = CcpuApi.saveTigeEcrou(nouvelle, bon)
                tigesEcrousList = listOf(saved) + tigesEcrousList
                selectedTigeEcrouId = saved.id
                showNewTigeEcrouDialog = false
            },
            onImprimerEtiquette = imprimerEtiquette,
        )
    }

    // --- Dialogue Voir/Modifier la fiche tige / écrou ---
    editingTigeEcrou?.let { t ->
        FicheTigesEcrousDialog(
            existing = t,
            existantsRepereNue = tigesEcrousList,
            site = t.site,
            onCancel = { editingTigeEcrou = null },
            onSave = { modifiee, bon ->
                val saved = CcpuApi.saveTigeEcrou(modifiee, bon)
                tigesEcrousList = tigesEcrousList.map {
                    // Each item is matched against the id of the saved item returned by CcpuApi,
                    // and only a match is replaced.
                    if (it.id == saved.id) saved
                    else it
                }
                editingTigeEcrou = null
            },
            onImprimerEtiquette = imprimerEtiquette,
        )
    }

    // --- Confirmation "Supprimer la tôle" ---
    toleToDelete?.let { tole ->
        ConfirmDeleteDialog(
            nom = tole.repere,
            onDelete = {
                tolesList = tolesList - tole
                if (selectedToleId == tole.id) selectedToleId = null
                toleToDelete = null
            },
            onCancel = { toleToDelete = null }
        )
    }

    // --- Confirmation "Supprimer la tige / écrou" ---
    tigeEcrouToDelete?.let { t ->
        ConfirmDeleteDialog(
            nom = t.repere,
            onDelete = {
                tigesEcrousList = tigesEcrousList - t
                if (selectedTigeEcrouId == t.id) selectedTigeEcrouId = null
                tigeEcrouToDelete = null
            },
            onCancel = { tigeEcrouToDelete = null }
        )
    }
}
