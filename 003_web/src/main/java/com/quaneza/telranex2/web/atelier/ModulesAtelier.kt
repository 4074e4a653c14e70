/*
 * Draws an atelier module screen inside the app theme, plus a private sub-menu bar: a rounded card
 * holding a horizontally scrollable row of pill-shaped entries, followed by the logged-in user's
 * name and a logout icon. The caller owns the selection. The bar highlights the entry whose index
 * equals selection and reports taps through onSelection, but never changes the highlight itself.
 * Logout calls Session.deconnecter directly.
 */
package com.quaneza.telranex2.web.atelier

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Hardware
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.RequestQuote
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.TigesEcrousScreen
import com.quaneza.atelierpresto.TolesScreen
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.TigeEcrouItem
import com.quaneza.atelierpresto.model.ToleCategory
import com.quaneza.atelierpresto.model.ToleItem
import com.quaneza.atelierpresto.model.Utilisateur
import com.quaneza.atelierpresto.printing.LabelJob
import com.quaneza.atelierpresto.printing.ZebraLabels
import com.quaneza.atelierpresto.printing.ZebraPrinterConfig
import com.quaneza.atelierpresto.rememberGmailAuth
import com.quaneza.atelierpresto.sendRawToPrinter
import com.quaneza.atelierpresto.ui.ApiLoadingWheel
import com.quaneza.atelierpresto.ui.AtelierPrestoTheme
import com.quaneza.atelierpresto.ui.CommandesFournisseurScreen
import com.quaneza.atelierpresto.ui.ConfirmDeleteDialog
import com.quaneza.atelierpresto.ui.ConnexionScreen
import com.quaneza.atelierpresto.ui.DemandesPrixScreen
import com.quaneza.atelierpresto.ui.EtiquettesScreen
import com.quaneza.atelierpresto.ui.FicheTigesEcrousDialog
import com.quaneza.atelierpresto.ui.FicheTolesDialog
import com.quaneza.atelierpresto.ui.FournisseursScreen
import com.quaneza.atelierpresto.ui.ProduitsScreen
import com.quaneza.atelierpresto.ui.canvas
import com.quaneza.atelierpresto.ui.envoyerMailExpExpress
import com.quaneza.atelierpresto.ui.surfaceCard
import com.quaneza.expexpress.AppViewModel
import com.quaneza.expexpress.ECRANS_EXPEDITIONS
import com.quaneza.expexpress.Ecran
import com.quaneza.expexpress.ExpExpressModule
import com.quaneza.expexpress.icone
import com.quaneza.expexpress.nombreAValider
import com.quaneza.telranex2.web.theme.VColors
import kotlinx.coroutines.CancellationException

// Écran d'un module de l'atelier, affiché dans le thème de l'application.
@Composable
fun EcranModuleAtelier(module: ModuleAtelier, expExpress: AppViewModel) {
    // Both arguments are passed unchanged to ecranModuleAtelierContent, which is composed inside
    // the theme.
    AtelierPrestoTheme { ecranModuleAtelierContent(module, expExpress) }
}

// Contenu de l'écran, composé dans le thème par EcranModuleAtelier.
@Composable
private fun ecranModuleAtelierContent(module: ModuleAtelier, expExpress: AppViewModel) {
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

/**
 * selection is an index into entrees. A value outside 0..lastIndex, such as -1, highlights no
 * entry.
 */
@Composable
private fun BarreSousMenu(entrees: List<SousMenu>, selection: Int, utilisateur: Utilisateur, onSelection: (Int) -> Unit) {
    // Modifier order matters. The first padding is an outer margin, shadow and clip share the 12dp
    // shape, background comes after clip so it is rounded, and the last padding is inside the
    // card.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 10.dp, end = 12.dp)
            .shadow(3.dp, RoundedCornerShape(12.dp)).clip(RoundedCornerShape(12.dp))
            .background(surfaceCard).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the entries only the width left after the user text and icon.
        // horizontalScroll lets many entries scroll instead of squeezing that trailing text.
        Row(
            modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            entrees.forEachIndexed { idx, e ->
                val actif = idx == selection
                // The active pill is filled with couleur and shows white content. Inactive pills
                // get an 8% alpha tint, a coloured icon and encre text.
                Row(
                    modifier = Modifier.clip(RoundedCornerShape(50))
                        .background(if (actif) e.couleur else e.couleur.copy(alpha = .08f))
                        .clickable { onSelection(idx) }.padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon has no content description because the label next to it already
                    // names the entry.
                    Icon(e.icone, null, Modifier.size(17.dp), tint = if (actif) Color.White else e.couleur)
                    Spacer(Modifier.width(7.dp))
                    Text(e.libelle, color = if (actif) Color.White else VColors.encre, fontSize = 13.sp,
                        fontWeight = if (actif) FontWeight.Bold else FontWeight.Medium, maxLines = 1)
                    // Badge du compteur, à droite du libellé, affiché seulement s'il est positif.
                    e.compte?.takeIf { it > 0 }?.let { c ->
                        Spacer(Modifier.width(7.dp))
                        // On the active pill the badge is translucent white over the solid colour,
                        // so it stays visible. For compte = 3 it shows "3", and for 0 or null it
                        // shows nothing.
                        Box(
                            modifier = Modifier.clip(RoundedCornerShape(50))
                                .background(if (actif) Color.White.copy(alpha = .25f) else e.couleur)
                                .padding(horizontal = 7.dp, vertical = 1.dp),
                        ) { Text(c.toString(), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                    }
                }
            }
        }
        Spacer(Modifier.width(10.dp))
        // L'utilisateur connecté (prénom + nom, sinon login) + le bouton de déconnexion.
        val nomAffiche = listOf(utilisateur.prenom, utilisateur.nom).filter { it.isNotBlank() }
            .joinToString(" ").ifBlank { utilisateur.login }
        // With prenom "A" and a blank nom this shows "monportail · A". When both are blank, it
        // falls back to login.
        Text("monportail · $nomAffiche", color = VColors.encreDouce, fontSize = 12.sp)
        Spacer(Modifier.width(6.dp))
        // Here clickable sits between clip and padding. The ripple is round, and the touch target
        // is 30dp (18 + 2×6) rather than 18dp.
        Icon(Icons.AutoMirrored.Filled.Logout, "Se déconnecter de monportail",
            Modifier.clip(RoundedCornerShape(50)).clickable { Session.deconnecter() }.padding(6.dp).size(18.dp),
            tint = VColors.encreDouce)
    }
}

// Shows the content for the selected tab and animates the switch when etat changes.
@Composable
private fun <T> Onglets(
  etat: T,
  contenu: @Composable (T) -> Unit,
) = AnimatedContent(
  etat,
  Modifier.fillMaxSize(),
  // Transition entre onglets : fondu entrant de 220 ms, fondu sortant de 120 ms.
  // Both fades start together: the old tab is gone after 120 ms while the new one keeps fading
  // in until 220 ms, so the two overlap only briefly.
  transitionSpec = { fadeIn(animationSpec = tween(220)) togetherWith fadeOut(animationSpec = tween(120)) },
) {
  // Only the target value is passed on to contenu, so the tab content is drawn the same way
  // whatever transition is running.
  contenu(it)
}

/*
 * Holds the state of a workshop certificates module with four tabs: sheets ("tôles"), rods/nuts, a
 * label print queue and a sheet listing. ModuleCertificats owns all the remembered state and hands
 * it down as values plus callbacks, so the child views never change the lists themselves. Two
 * LaunchedEffect blocks load each list from CcpuApi for the selected site, and reload it when the
 * site or a retry counter changes. The dialogs drawn after the tab column are driven by nullable
 * "editing" or "to delete" fields and by boolean flags. Saves go through CcpuApi before the local
 * lists are patched.
 */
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
    var selectedEpaisseur by remember { mutableStateOf<Int?>(null) }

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
    var selectedNuanceTE by remember { mutableStateOf<NuanceTigeEcrou?>(null) }

    // --- Étiquettes à imprimer et configuration de l'imprimante Zebra ---
    var labelQueue by remember { mutableStateOf<List<LabelJob>>(emptyList()) }
    // Printer settings are held only here; both the Étiquettes tab and direct printing from a
    // rod/nut dialog read this value.
    var printerConfig by remember { mutableStateOf(ZebraPrinterConfig()) }

    // Ajoute l'élément à la file s'il a un id CCPU et n'y figure pas déjà
    fun addToLabelQueue(item: TigeEcrouItem) {
        // apiIdOf returns null for an item with no CCPU id, and the elvis return then leaves the queue
        // untouched.
        val id = CcpuApi.apiIdOf(item) ?: return
        // Duplicates are judged on idCCPU alone: if a job with id 42 is already queued, a second item
        // with id 42 is dropped even if its other fields differ.
        if (labelQueue.none { it.idCCPU == id }) {
            // Appending with + builds a new list, so the state receives a new value instead of an
            // in-place change, and the new job goes to the end after the ones already queued.
            labelQueue = labelQueue + LabelJob(item, id)
        }
    }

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
        // Receives the current tab's ordinal; onSelection turns the chosen index back into a tab
        // through OngletCertif.entries.
        BarreSousMenu(
            menus,
            onglet.ordinal,
            utilisateur,
            onSelection = { onglet = OngletCertif.entries[it] },
        )
        // Onglets draws the current tab's content through this lambda, which receives the tab
        // value.
        Onglets(onglet) { tab ->
            when (tab) {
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
                )

                // The rod/nut view gets only values and setters; filtering by repère, order number
                // and nuance is left to that view. Adding to labels queues the item, then shows the
                // labels tab.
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
                    onAjouterALEtiquette = {
                        addToLabelQueue(it)
                        // Bascule directement sur l'onglet Étiquettes après avoir ajouté à la file.
                        onglet = OngletCertif.ETIQUETTES
                    },
                )

                // The labels screen hands back the whole queue (copies changed, job removed, queue
                // cleared or printed). Its site picker writes selectedSiteTE, so changing site here
                // also changes the tiges écrous tab.
                OngletCertif.ETIQUETTES -> EtiquettesScreen(
                    tiges = tigesEcrousList,
                    isLoading = tigesLoading,
                    selectedSite = selectedSiteTE,
                    onSiteChange = { selectedSiteTE = it },
                    labelQueue = labelQueue,
                    onLabelQueueChange = { labelQueue = it },
                    printerConfig = printerConfig,
                    onPrinterConfig = { printerConfig = it },
                )

                // Shares tolesList and the edit, delete and retry state with the Tôles tab, so the
                // dialogs below serve both tabs.
                OngletCertif.LISTING -> com.quaneza.atelierpresto.ui.ListingTolesVue(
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
    // CcpuApi n'a pas d'appel de suppression : les deux suppressions ne retirent l'élément que de
    // la liste locale, et il revient au prochain chargement.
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

// Vue de l'onglet Tôles : the filter runs in two stages, first by site, then by the user filters,
// so the screen gets both the site pool and the narrowed list.
@Composable
private fun SelectionToleVue(
    tolesList: List<ToleItem>, tolesLoading: Boolean, tolesError: String?, onRetryToles: () -> Unit,
    selectedToleId: String?, onSelectTole: (ToleItem?) -> Unit, onEditTole: (ToleItem) -> Unit,
    onNewTole: () -> Unit, onDeleteTole: (ToleItem) -> Unit,
    toleSearchCoulee: String, onToleSearchCouleeChange: (String) -> Unit,
    toleSearchEpaisseur: Int?, onToleSearchEpaisseurChange: (Int?) -> Unit,
    selectedCategoryFilter: ToleCategory?, onCategoryFilterChange: (ToleCategory?) -> Unit,
    selectedSite: SiteImputation, onSiteChange: (SiteImputation) -> Unit,
) {
    // Recomputed only when the list or the site changes. Typing in the search
    // field reuses this pool.
    val allPool = remember(tolesList, selectedSite) {
        tolesList.filter { it.site == selectedSite }
    }
    // Every active criterion must hold. Example: with thickness 5 and search " ab
    // ", a thickness-5 plate with repere "XAB-1" passes, while one with thickness
    // 6 is dropped first.
    val filtered = remember(allPool, toleSearchCoulee, toleSearchEpaisseur, selectedCategoryFilter) {
        // Surrounding spaces are ignored. A query that is empty after trimming
        // matches every plate.
        val q = toleSearchCoulee.trim()
        allPool.filter { t ->
            if (toleSearchEpaisseur != null && t.epaisseur != toleSearchEpaisseur) return@filter false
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
        onReloadToles             = onRetryToles,
        selectedTole              = tolesList.firstOrNull { it.id == selectedToleId },
        toleSearchCoulee          = toleSearchCoulee,
        onToleSearchCouleeChange  = onToleSearchCouleeChange,
        selectedEpaisseur         = toleSearchEpaisseur,
        onEpaisseurChange         = onToleSearchEpaisseurChange,
        selectedCategoryFilter    = selectedCategoryFilter,
        onCategoryChange          = onCategoryFilterChange,
        selectedSiteToles         = selectedSite,
        onSiteTolesChange         = onSiteChange,
        onToleSelect              = onSelectTole,
        // The edited sheet also becomes the selected one, so the selection and the editor refer to the
        // same item id.
        onToleEdit                = { onSelectTole(it); onEditTole(it) },
        onCloseTole               = { onSelectTole(null) },
        onNewTole                 = onNewTole,
        onToleDelete              = onDeleteTole,
        onResetFiltres            = { onToleSearchCouleeChange(""); onToleSearchEpaisseurChange(null); onCategoryFilterChange(null) },
    )
}

// Vue de l'onglet Tiges / Écrous : same two-stage filtering as the tôles tab, keyed on the site.
@Composable
private fun SelectionTigeEcrouVue(
    tigesEcrousList: List<TigeEcrouItem>, tigesLoading: Boolean, tigesError: String?, onRetryTigesEcrous: () -> Unit,
    selectedTigeEcrouId: String?, onSelectTigeEcrou: (TigeEcrouItem?) -> Unit, onEditTigeEcrou: (TigeEcrouItem) -> Unit,
    onNewTigeEcrou: () -> Unit, onDeleteTigeEcrou: (TigeEcrouItem) -> Unit,
    filterRepere: String, onFilterRepereChange: (String) -> Unit,
    filterNoCommande: String, onFilterNoCommandeChange: (String) -> Unit,
    selectedSite: SiteImputation, onSiteChange: (SiteImputation) -> Unit,
    filterNuance: NuanceTigeEcrou?, onFilterNuanceChange: (NuanceTigeEcrou?) -> Unit,
    onAjouterALEtiquette: (TigeEcrouItem) -> Unit,
) {
    val allPool = remember(tigesEcrousList, selectedSite) {
        tigesEcrousList.filter { it.site == selectedSite }
    }
    // Repere and order-number filters combine with AND. Example: repere "12" and
    // order "C4" keep only items matching both substrings.
    val filtered = remember(allPool, filterRepere, filterNoCommande, filterNuance) {
        val r  = filterRepere.trim()
        val nc = filterNoCommande.trim()
        allPool.filter { item ->
            if (r.isNotBlank()  && !item.repere.contains(r,  ignoreCase = true)) return@filter false
            // isNotBlank after trim behaves like isNotEmpty here, since trimming
            // already removed surrounding whitespace.
            if (nc.isNotBlank() && !item.noCommande.contains(nc, ignoreCase = true)) return@filter false
            if (filterNuance != null && item.nuanceCode != filterNuance) return@filter false
            true
        }
    }
    TigesEcrousScreen(
        allEcrousSitePool            = allPool,
        filteredEcrouPool            = filtered,
        isLoading                    = tigesLoading,
        errorMessage                 = tigesError,
        onReload                     = onRetryTigesEcrous,
        selectedEcrou                = tigesEcrousList.firstOrNull { it.id == selectedTigeEcrouId },
        filterRepere                 = filterRepere,
        onFilterRepereChange         = onFilterRepereChange,
        filterNoCommande             = filterNoCommande,
        onFilterNoCommandeChange     = onFilterNoCommandeChange,
        selectedSiteTE               = selectedSite,
        onSiteTEChange               = onSiteChange,
        selectedNuanceTE             = filterNuance,
        onNuanceTEChange             = onFilterNuanceChange,
        onEcrouSelect                = onSelectTigeEcrou,
        // As with sheets, the bar being edited also becomes the selected one.
        onEcrouEdit                  = { onSelectTigeEcrou(it); onEditTigeEcrou(it) },
        onCloseEcrou                 = { onSelectTigeEcrou(null) },
        onNewEcrou                   = onNewTigeEcrou,
        onEcrouDelete                = onDeleteTigeEcrou,
        onAjouterALEtiquette         = onAjouterALEtiquette,
        onResetFiltres               = { onFilterRepereChange(""); onFilterNoCommandeChange(""); onFilterNuanceChange(null) },
    )
}

/*
 * Shows the supplier-orders module: the orders are fetched once, the count of unverified ones
 * becomes the badge on the first menu entry, and the tab picked in the menu bar decides which tab
 * body is drawn. The two remembered states, current tab and order list, are shared by the menu,
 * the badge and the orders tab.
 */
// Keeps the current tab and the supplier orders, loads the orders,
// builds the side menu and shows the selected tab.
@Composable
private fun ModuleCommandes(utilisateur: Utilisateur) {
    var onglet by remember { mutableStateOf(OngletCommandes.COMMANDES) }
    var commandes by remember { mutableStateOf<List<CommandeFournisseur>>(emptyList()) }
    var commandesError by remember { mutableStateOf<String?>(null) }
    var commandesReloadKey by remember { mutableStateOf(0) }
    // The retry-counter key makes the load run when the module enters composition and again on
    // each retry, not on every recomposition.
    LaunchedEffect(commandesReloadKey) {
        commandesError = null
        try {
            commandes = CcpuApi.listeCommandesFournisseurs()
        } catch (e: CancellationException) {
            // Rethrown so that leaving the screen still cancels the coroutine instead of it being
            // swallowed by the catch below.
            throw e
        } catch (e: Throwable) {
            // A failed load leaves the list as it was and shows a message with a retry.
            commandesError = e.message ?: "Erreur inconnue"
        }
    }
    // Example: five orders with two verified give a badge of 3.
    val aRecevoir = commandes.count { !it.statut.verifiee }
    val entrees = listOf(
        SousMenu("Commandes", Icons.Filled.ShoppingCart, VColors.bleu, compte = aRecevoir),
        SousMenu("Demandes de prix", Icons.Filled.RequestQuote, VColors.violet),
        SousMenu("Fournisseurs", Icons.Filled.Storefront, VColors.sarcelle),
        SousMenu("Produits", Icons.Filled.Inventory2, VColors.orangeTitre)
    )
    Column(Modifier.fillMaxSize()) {
        // The bar reports a position, and values()[it] turns it into the enum by declaration
        // order, so the entries list must stay in the same order as OngletCommandes.
        BarreSousMenu(entrees, onglet.ordinal, utilisateur) { onglet = OngletCommandes.values()[it] }
        commandesError?.let { msg ->
            Text("$msg — Réessayer", color = VColors.rose, fontSize = 13.sp,
                modifier = Modifier.clickable { commandesReloadKey++ }.padding(horizontal = 12.dp, vertical = 8.dp))
        }
        Onglets(onglet) { o ->
            // Every branch passes the same state, so a change saved in one tab shows when another tab is
            // opened. Each screen writes back a whole new list, which also recomputes the badge.
            when (o) {
                OngletCommandes.COMMANDES -> CommandesFournisseurScreen(commandes) { list -> commandes = list }
                OngletCommandes.FOURNISSEURS -> FournisseursScreen(commandes) { list -> commandes = list }
                OngletCommandes.DEMANDES_PRIX -> DemandesPrixScreen(commandes) { list -> commandes = list }
                OngletCommandes.PRODUITS -> ProduitsScreen(commandes) { list -> commandes = list }
            }
        }
    }
}

/*
 * Builds the transport screen: a top sub-menu bar listing the shipping screens plus settings,
 * above the shared ExpExpress module. The AppViewModel holds the shared state. Its current screen
 * picks the highlighted entry, and a click calls changerEcran. Mails from the module are sent with
 * the remembered Gmail auth and the current user.
 */
// =====================================================================================================
// Module Transport — embarque le module ExpExpress partagé sous son propre menu haut
// =====================================================================================================

@Composable
private fun ModuleTransport(utilisateur: Utilisateur, expExpress: AppViewModel) {
    val gmail = rememberGmailAuth()
    // Colours cycle by index modulo six, so a seventh screen would reuse bleu.
    val couleurs = listOf(VColors.bleu, VColors.violet, VColors.sarcelle, VColors.rose, VColors.orangeTitre, VColors.encreDouce)
    // Settings is appended last, so it always ends the bar.
    val ecrans = ECRANS_EXPEDITIONS + Ecran.PARAMETRES
    val entrees = ecrans.mapIndexed { i, e ->
        // Seul l'écran des envois affiche le nombre de mails à valider
        SousMenu(e.libelle, e.icone, couleurs[i % couleurs.size],
            expExpress.nombreAValider.takeIf { e == Ecran.ENVOIS })
    }
    Column(Modifier.fillMaxSize()) {
        // indexOf gives -1 for a screen not in the list, and coerceAtLeast(0) then highlights the
        // first entry.
        val selection = ecrans.indexOf(expExpress.ecran).coerceAtLeast(0)
        // The clicked index maps back into the same list that built the entries.
        BarreSousMenu(entrees, selection, utilisateur) { expExpress.changerEcran(ecrans[it]) }
        // weight(1f) gives the module all the height left below the bar.
        Box(Modifier.weight(1f)) {
            ExpExpressModule(
                expExpress = expExpress,
                onEnvoyerMail = { mail -> envoyerMailExpExpress(mail, gmail, utilisateur) }
            )
        }
    }
}
