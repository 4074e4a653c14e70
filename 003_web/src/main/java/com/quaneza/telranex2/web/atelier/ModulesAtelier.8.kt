/*
 * Hosts a tabbed workshop screen for plate (tôles) and rod/nut (tiges écrous) records, labels and
 * a plate listing. One composable holds every piece of state and passes values and change
 * callbacks down to the screen of each tab. Each tab's screen reads that state and writes it back
 * only through those callbacks. The tôles and listing tabs share one site choice, and the tiges
 * écrous and étiquettes tabs share another. The tiges écrous tab also feeds the label queue that
 * the étiquettes tab prints from.
 */
package com.quaneza.telranex2.web.atelier

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.quaneza.atelierpresto.ListingTolesScreen
import com.quaneza.atelierpresto.TigesEcrousScreen
import com.quaneza.atelierpresto.TolesScreen
import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.TigeEcrouItem
import com.quaneza.atelierpresto.model.ToleCategory
import com.quaneza.atelierpresto.model.ToleItem
import com.quaneza.atelierpresto.printing.ZebraPrinterConfig
import com.quaneza.atelierpresto.ui.EtiquettesScreen

/**
 * All state is remembered above the Crossfade rather than inside a tab, so filters, selections and
 * the label queue survive switching tabs. A tab index outside OngletCertif.entries falls back to
 * TOLES.
 */
@Composable
fun ModuleCertificats() {
    // ── Onglet actif ──
    var onglet by remember { mutableStateOf(OngletCertif.TOLES) }

    // ── États Tôles ──────────────────────────────────────────────────────────
    var tolesList         by remember { mutableStateOf<List<ToleItem>>(emptyList()) }
    // Passed through as-is to the tôles and listing screens; nothing here sets it.
    var tolesLoading      by remember { mutableStateOf(false) }
    var tolesError        by remember { mutableStateOf<String?>(null) }
    // Incremented by the reload callbacks of both the tôles and listing tabs, so either tab's
    // reload bumps the same counter.
    var tolesReloadKey    by remember { mutableStateOf(0) }
    // Only the id is stored. The shown item is looked up again in tolesList on each recomposition,
    // so a refreshed list yields the fresh object, or null if the id is gone.
    var selectedToleId    by remember { mutableStateOf<String?>(null) }
    // Set together with the selection by onToleEdit.
    var editingTole       by remember { mutableStateOf<ToleItem?>(null) }
    var showNewToleDialog by remember { mutableStateOf(false) }
    // Set by onToleDelete.
    var toleToDelete      by remember { mutableStateOf<ToleItem?>(null) }

    // Filtres tôles
    var toleSearchCoulee    by remember { mutableStateOf("") }
    // Null means no thickness filter. Otherwise it must equal the item's epaisseur exactly.
    var selectedEpaisseur   by remember { mutableStateOf<Int?>(null) }
    // Null means every nuance is accepted.
    var selectedCategoryFilter by remember { mutableStateOf<ToleCategory?>(null) }
    // Site tôles
    var selectedSiteToles   by remember { mutableStateOf(SiteImputation.ALLAGE) }

    // ── Listing — nuances déclarées ──────────────────────────────────────────
    var listingNuances    by remember { mutableStateOf<Set<ToleCategory>>(emptySet()) }

    // ── États Tiges écrous ────────────────────────────────────────────────────
    var tigesEcrousList   by remember { mutableStateOf<List<TigeEcrouItem>>(emptyList()) }
    // Passed to both the tiges écrous and étiquettes screens.
    var tigesLoading      by remember { mutableStateOf(false) }
    var tigesError        by remember { mutableStateOf<String?>(null) }
    var tigesReloadKey    by remember { mutableStateOf(0) }
    // Same id-only selection as selectedToleId, resolved against the full tigesEcrousList.
    var selectedTigeEcrouId    by remember { mutableStateOf<String?>(null) }
    var editingTigeEcrou       by remember { mutableStateOf<TigeEcrouItem?>(null) }
    var showNewTigeEcrouDialog by remember { mutableStateOf(false) }
    // Set by onEcrouDelete.
    var tigeEcrouToDelete      by remember { mutableStateOf<TigeEcrouItem?>(null) }

    // Filtres tiges écrous
    var filterRepere      by remember { mutableStateOf("") }
    // Matched as a trimmed, case-insensitive substring of noCommande. Blank disables it.
    var filterNoCommande  by remember { mutableStateOf("") }
    // Compared with item.nuanceCode; null accepts all.
    var selectedNuanceTE  by remember { mutableStateOf<NuanceTigeEcrou?>(null) }
    // Site tiges écrous
    var selectedSiteTE    by remember { mutableStateOf(SiteImputation.ALLAGE) }

    // ── File d'étiquettes — module Étiquettes ────────────────────────────────
    var labelQueue        by remember { mutableStateOf<List<Any>>(emptyList()) }
    // Null until the étiquettes screen reports a configuration through onPrinterConfig.
    var printerConfig     by remember { mutableStateOf<ZebraPrinterConfig?>(null) }

    // ── UI ───────────────────────────────────────────────────────────────────
    Column(modifier = Modifier.fillMaxSize()) {

        // Navigation entre onglets
        OngletsNav(selectedIndex = onglet.index, onSelect = { idx -> onglet = OngletCertif.entries.getOrElse(idx){ OngletCertif.TOLES } })

        // Contenu de l'onglet affiché
        Crossfade(targetState = onglet, modifier = Modifier.weight(1f).fillMaxWidth()) { o ->

            // pool + filtres
            when (o) {
                // The filter runs in two stages: first by site, then by the user filters, so the
                // screen gets both the site pool and the narrowed list.
                OngletCertif.TOLES -> {
                    // Recomputed only when the list or the site changes. Typing in the search
                    // field reuses this pool.
                    val allPool = remember(tolesList, selectedSiteToles) {
                        tolesList.filter { it.site == selectedSiteToles }
                    }
                    // Every active criterion must hold. Example: with thickness 5 and search " ab
                    // ", a thickness-5 plate with repere "XAB-1" passes, while one with thickness
                    // 6 is dropped first.
                    val filtered = remember(allPool, toleSearchCoulee, selectedEpaisseur, selectedCategoryFilter) {
                        // Surrounding spaces are ignored. A query that is empty after trimming
                        // matches every plate.
                        val q = toleSearchCoulee.trim()
                        allPool.filter { t ->
                            if (selectedEpaisseur != null && t.epaisseur != selectedEpaisseur) return@filter false
                            // The query passes if it is found in either noCoulee or repere,
                            // ignoring case.
                            if (q.isNotEmpty() && !t.noCoulee.contains(q, ignoreCase = true) &&
                                !t.repere.contains(q, ignoreCase = true)) return@filter false
                            if (selectedCategoryFilter != null && t.nuance != selectedCategoryFilter) return@filter false
                            true
                        }
                    }
                    // The selection is resolved from the whole tolesList, so a selected plate
                    // stays open even when current filters hide it. Resetting filters clears
                    // search, thickness and nuance but leaves the site.
                    TolesScreen(
                        allTolesSitePool          = allPool,
                        filteredTolePool          = filtered,
                        isLoadingToles            = tolesLoading,
                        errorToles                = tolesError,
                        onReloadToles             = { tolesReloadKey++ },
                        selectedTole              = tolesList.firstOrNull { it.id == selectedToleId },
                        toleSearchCoulee          = toleSearchCoulee,
                        onToleSearchCouleeChange  = { toleSearchCoulee = it },
                        selectedEpaisseur         = selectedEpaisseur,
                        onEpaisseurChange         = { selectedEpaisseur = it },
                        selectedCategoryFilter    = selectedCategoryFilter,
                        onCategoryChange          = { selectedCategoryFilter = it },
                        selectedSiteToles         = selectedSiteToles,
                        onSiteTolesChange         = { selectedSiteToles = it },
                        onToleSelect              = { selectedToleId = it?.id },
                        onToleEdit                = { selectedToleId = it.id; editingTole = it },
                        onCloseTole               = { selectedToleId = null },
                        onNewTole                 = { showNewToleDialog = true },
                        onToleDelete              = { toleToDelete = it },
                        onResetFiltres            = { toleSearchCoulee = ""; selectedEpaisseur = null; selectedCategoryFilter = null },
                    )
                }

                // Same two-stage filtering as the tôles tab, keyed on selectedSiteTE.
                OngletCertif.TIGES_ECROUS -> {
                    val allPool = remember(tigesEcrousList, selectedSiteTE) {
                        tigesEcrousList.filter { it.site == selectedSiteTE }
                    }
                    // Repere and order-number filters combine with AND. Example: repere "12" and
                    // order "C4" keep only items matching both substrings.
                    val filtered = remember(allPool, filterRepere, filterNoCommande, selectedNuanceTE) {
                        val r  = filterRepere.trim()
                        val nc = filterNoCommande.trim()
                        allPool.filter { item ->
                            if (r.isNotBlank()  && !item.repere.contains(r,  ignoreCase = true)) return@filter false
                            // isNotBlank after trim behaves like isNotEmpty here, since trimming
                            // already removed surrounding whitespace.
                            if (nc.isNotBlank() && !item.noCommande.contains(nc, ignoreCase = true)) return@filter false
                            if (selectedNuanceTE != null && item.nuanceCode != selectedNuanceTE) return@filter false
                            true
                        }
                    }
                    // Adding to labels appends the item to labelQueue, so a repeat add queues it
                    // twice, and then switches to the étiquettes tab. The queue is typed
                    // List<Any>, so nothing here restricts what is appended.
                    TigesEcrousScreen(
                        allEcrousSitePool            = allPool,
                        filteredEcrouPool            = filtered,
                        isLoading                    = tigesLoading,
                        errorMessage                 = tigesError,
                        onReload                     = { tigesReloadKey++ },
                        selectedEcrou                = tigesEcrousList.firstOrNull { it.id == selectedTigeEcrouId },
                        filterRepere                 = filterRepere,
                        onFilterRepereChange         = { filterRepere = it },
                        filterNoCommande             = filterNoCommande,
                        onFilterNoCommandeChange     = { filterNoCommande = it },
                        selectedSiteTE               = selectedSiteTE,
                        onSiteTEChange               = { selectedSiteTE = it },
                        selectedNuanceTE             = selectedNuanceTE,
                        onNuanceTEChange             = { selectedNuanceTE = it },
                        onEcrouSelect                = { selectedTigeEcrouId = it?.id },
                        onEcrouEdit                  = { selectedTigeEcrouId = it.id; editingTigeEcrou = it },
                        onCloseEcrou                 = { selectedTigeEcrouId = null },
                        onNewEcrou                   = { showNewTigeEcrouDialog = true },
                        onEcrouDelete                = { tigeEcrouToDelete = it },
                        onAjouterALEtiquette         = { item ->
                            labelQueue = labelQueue + item
                            onglet = OngletCertif.ETIQUETTES
                        },
                        onResetFiltres               = { filterRepere=""; filterNoCommande=""; selectedNuanceTE=null },
                    )
                }

                // Gets the unfiltered tigesEcrousList. Its site picker writes selectedSiteTE, so
                // changing site here also changes the tiges écrous tab.
                OngletCertif.ETIQUETTES -> {
                    EtiquettesScreen(
                        tiges          = tigesEcrousList,
                        isLoading      = tigesLoading,
                        selectedSite   = selectedSiteTE,
                        onSiteChange   = { selectedSiteTE = it },
                        labelQueue     = labelQueue,
                        onLabelQueueChange = { labelQueue = it },
                        printerConfig  = printerConfig,
                        onPrinterConfig= { printerConfig = it },
                    )
                }

                // Receives all plates, not the site pool. Its site picker drives
                // selectedSiteToles, which the tôles tab shares.
                OngletCertif.LISTING -> {
                    // The nuance callback toggles membership. With {A}, picking A gives {} and
                    // picking B gives {A, B}.
                    ListingTolesScreen(
                        allTolesPool      = tolesList,
                        isLoadingToles    = tolesLoading,
                        errorToles        = tolesError,
                        onReloadToles     = { tolesReloadKey++ },
                        selectedSite      = selectedSiteToles,
                        onSiteChange      = { selectedSiteToles = it },
                        selectedNuancesCodes = listingNuances,
                        onNuancesChange   = { listingNuances = if (it in listingNuances) listingNuances - it else listingNuances + it },
                    )
                }
            }
        }
    }
}
