/*
 * Runs the Telranex 2 shell: it picks a dossier repository (the real API when `apiBaseUrl` is set,
 * demo data otherwise), holds the current screen in Compose state, and maps sidebar clicks onto
 * that state. With an API configured, it shows the login screen until `Session.utilisateur` is
 * set, then re-checks the session every hour. Each screen gets its ViewModels from a keyed
 * `ViewModelStore`, which is cleared when its key leaves composition. Menu actions and module
 * notices go through `messageModule` to one snackbar. `FenetreDossier` reuses the same repository
 * and ViewModel wiring for a window that shows a single dossier.
 */
package com.quaneza.telranex2.web

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quaneza.atelierpresto.MisesAJour
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.loadSetting
import com.quaneza.atelierpresto.saveSetting
import com.quaneza.expexpress.AppViewModel
import com.quaneza.telranex2.data.api.SessionThor
import com.quaneza.telranex2.data.api.ThorApi
import com.quaneza.telranex2.data.api.TelranexApi
import com.quaneza.telranex2.data.repository.DemoDossierRepository
import com.quaneza.telranex2.data.repository.DossierRepository
import com.quaneza.telranex2.data.repository.MypressoDossierRepository
import com.quaneza.telranex2.presentation.DevisListViewModel
import com.quaneza.telranex2.presentation.DossierListViewModel
import com.quaneza.telranex2.presentation.DossierViewModel
import com.quaneza.telranex2.presentation.OutilsViewModel
import com.quaneza.telranex2.web.atelier.EcranModuleAtelier
import com.quaneza.telranex2.web.components.BarreLaterale
import com.quaneza.telranex2.web.components.Module
import com.quaneza.telranex2.web.devis.EcranDevis
import com.quaneza.telranex2.web.dossier.EcranDossier
import com.quaneza.telranex2.web.liste.EcranListeDossiers
import com.quaneza.telranex2.web.liste.MemoListe
import com.quaneza.telranex2.web.outils.EcranOutils
import com.quaneza.telranex2.web.planning.EcranPlanning
import com.quaneza.telranex2.web.theme.TelranexTheme

/** Convertit une position de navigation en module de la barre latérale. */
private fun moduleDe(ecran: Ecran): Module = when (ecran) {
    is Ecran.Atelier -> when (ecran.module) {
        // The `when` lists every `ModuleAtelier` value with no `else`, so adding a new atelier
        // module will not compile until it is mapped here.
        com.quaneza.telranex2.web.atelier.ModuleAtelier.CERTIFICATS -> Module.CERTIFICATS
        com.quaneza.telranex2.web.atelier.ModuleAtelier.COMMANDES -> Module.COMMANDES
        com.quaneza.telranex2.web.atelier.ModuleAtelier.TRANSPORT -> Module.TRANSPORT
    }
    Ecran.Outils -> Module.OUTILS
    Ecran.Devis -> Module.DEVIS
    // Screens not matched above, such as `Ecran.Liste` and `Ecran.Dossier`, fall through to
    // COLMATAGE, so the list and an open dossier highlight the same sidebar entry.
    Ecran.Planning -> Module.PLANNING
    else -> Module.COLMATAGE
}

/** Session ThOR mémorisée dans les réglages locaux du poste. */
private const val CLE_THOR_JETON = "telranex.thor.jeton"
private const val CLE_THOR_NOM = "telranex.thor.nom"

/**
 * Returns null when the token is missing or blank, or when reading the settings throws; a missing
 * name becomes "". Because `runCatching` is inline, the `return null` exits this function. For
 * example, a saved token of "" gives null.
 */
internal fun lireSessionThor(): SessionThor? = runCatching {
    val j = loadSetting(CLE_THOR_JETON)?.ifBlank { null } ?: return null
    SessionThor(j, loadSetting(CLE_THOR_NOM).orEmpty())
}.getOrNull()

/**
 * Passing null saves "" under both keys, which `lireSessionThor` then reads back as no session.
 * Any failure to save is discarded.
 */
internal fun ecrireSessionThor(s: SessionThor?) {
    runCatching {
        saveSetting(CLE_THOR_JETON, s?.jeton.orEmpty())
        saveSetting(CLE_THOR_NOM, s?.nom.orEmpty())
    }
}

/**
 * Point d'entrée commun de Telranex 2.
 * - `apiBaseUrl` renseignée → vraies données (MyPresto) + authentification.
 * - `misesAJour` renseignée → bandeau de notification sur la barre latérale.
 * - `ouvrirDossier` permet à l'hôte de router le clic d'un résultat
 *   vers la fiche du dossier ; sans lui, la fiche s'ouvre dans cet écran.
 */
@Composable
fun TelranexApp(
    config: TelranexConfig,
    misesAJour: MisesAJour? = null,
    actionsMenu: kotlinx.coroutines.flow.Flow<String>? = null,
    ouvrirDossier: ((Long) -> Unit)? = null,
) {
    // The repository is rebuilt only when `apiBaseUrl` changes, so the screens keep sharing one
    // instance across recompositions.
    val repo: DossierRepository = remember(config.apiBaseUrl) {
        config.apiBaseUrl?.let { MypressoDossierRepository(TelranexApi(it)) } ?: DemoDossierRepository()
    }
    // The screen starts on `dossierInitial` if it is given, otherwise on Devis. The `remember` has
    // no key, so a later change to the config does not reset navigation.
    var ecran by remember {
        mutableStateOf<Ecran>(config.dossierInitial?.let { Ecran.Dossier(it) } ?: Ecran.Devis)
    }
    val snackbar = remember { SnackbarHostState() }
    val messageModuleEtat = remember { mutableStateOf<String?>(null) }
    var messageModule by messageModuleEtat
    // A new message restarts this effect and cancels a snackbar that is still showing. Setting the
    // value back to null after dismissal lets the same text be shown again later.
    LaunchedEffect(messageModule) {
        messageModule?.let { snackbar.showSnackbar(it); messageModule = null }
    }
    // Actions du menu de l'hôte → message affiché en snackbar.
    LaunchedEffect(actionsMenu) {
        // "aide-raccourcis" maps to null and shows nothing; any other menu code shows
        // « <libellé> : à venir. ». Collection restarts if the host passes a different flow.
        actionsMenu?.collect { action ->
            val msg = when (action) {
                "rafraichir" -> "Pour l'instant tout est en direct — un bouton ⟳ est déjà présent dans chaque écran."
                "aide-theme" -> "Changez de thème avec l'icône ☀/☾ du bandeau (clair ⇄ sombre)."
                "aide-fenetre" -> "Pour ouvrir une fiche dans sa propre fenêtre : clic DROIT → « Ouvrir dans une nouvelle fenêtre »."
                "aide-raccourcis" -> null
                "a-propos" -> "ERP Telranex 2."
                else -> { MessageModuleCollector(messageModuleEtat).emit(action); null }
            }
            msg?.let { messageModule = it }
        }
    }
    // This store is kept for the whole life of the shell, so `expExpress` survives switching
    // between screens.
    val store = remember { ViewModelStore() }
    androidx.compose.runtime.DisposableEffect(store) { onDispose { store.clear() } }
    val owner = remember {
        object : ViewModelStoreOwner {
            override val viewModelStore: ViewModelStore = store
        }
    }
    // All atelier modules share this single AppViewModel.
    val expExpress: AppViewModel = viewModel(viewModelStoreOwner = owner) { AppViewModel() }
    val compte = Session.utilisateur
    // The name joins prenom and nom, skipping blank parts. If both are blank it uses the login,
    // and with no session user it uses `config.utilisateur`. For example, prenom "Ana" with nom ""
    // gives "Ana".
    val nomUtilisateur = compte?.let { u ->
        listOf(u.prenom, u.nom).filter { it.isNotBlank() }.joinToString(" ").ifBlank { u.login }
    } ?: config.utilisateur

    // The login gate applies only with a real API; demo mode never asks for authentication.
    if (config.apiBaseUrl != null) {
        if (compte == null) {
            // Non connecté : écran d'authentification sous le thème AtelierPresto.
            com.quaneza.telranex2.web.theme.SuivreThemeSysteme()
            com.quaneza.atelierpresto.ui.AtelierPrestoTheme { com.quaneza.atelierpresto.ui.ConnexionScreen() }
            // This early return stops the rest of the shell from being composed in this pass while
            // no user is logged in.
            return
        }
        val ident = compte.login
        // The effect is keyed on the login, so a different user restarts the loop. A restored
        // session is checked at once, then every 3_600_000 ms, which is one hour.
        LaunchedEffect(ident) {
            if (Session.restauree) Session.verifier()
            // puis revérifie la session toutes les heures
            while (true) {
                kotlinx.coroutines.delay(3_600_000)
                Session.verifier()
            }
        }
    }
    if (config.presence != null && compte != null) {
        val ident = compte.login
        // A lambda is passed instead of a value, so each call reads the current `ecran` and
        // reports the module the user is on at that moment.
        LaunchedEffect(ident) {
            com.quaneza.telranex2.web.presence.Presence.suivre(
                config.presence, compte.login, nomUtilisateur,
                { moduleDe(ecran).court },
            )
        }
    }
    // This function is passed to the sidebar. For OLYMPE, a host `lancerOlympe` decides the
    // message; it may return null to show nothing. The fixed notice appears only when no launcher
    // is provided.
    fun naviguer(m: Module) {
        when (m) {
            Module.COLMATAGE -> ecran = Ecran.Liste
            // L'accueil ouvre l'écran des devis.
            Module.ACCUEIL -> ecran = Ecran.Devis
            Module.CERTIFICATS -> ecran = Ecran.Atelier(com.quaneza.telranex2.web.atelier.ModuleAtelier.CERTIFICATS)
            Module.COMMANDES -> ecran = Ecran.Atelier(com.quaneza.telranex2.web.atelier.ModuleAtelier.COMMANDES)
            Module.TRANSPORT -> ecran = Ecran.Atelier(com.quaneza.telranex2.web.atelier.ModuleAtelier.TRANSPORT)
            Module.OUTILS -> ecran = Ecran.Outils
            Module.DEVIS -> ecran = Ecran.Devis
            Module.PLANNING -> ecran = Ecran.Planning
            // Olympe est lancé par l'hôte (lancerOlympe) ; sans lui, simple message d'information.
            Module.OLYMPE -> messageModule = config.lancerOlympe?.invoke()
                ?: if (config.lancerOlympe == null) "Olympe s'ouvre depuis l'application Telranex installée sur le poste" else null
            else -> messageModule = "Module « ${m.libelle} » : à venir"
        }
    }
    TelranexTheme {
        Row(Modifier.fillMaxSize()) {
            BarreLaterale(nomUtilisateur, moduleDe(ecran), misesAJour, config.boutonAccueil, ::naviguer)
            Column(Modifier.weight(1f).fillMaxHeight()) {
                // The memo is keyed on this flag. Going list → dossier → list keeps the same
                // MemoListe, while leaving the colmatage area creates a new one.
                val dansColmatage = ecran is Ecran.Liste || ecran is Ecran.Dossier
                // nouveau mémo à chaque entrée ou sortie du colmatage
                val memoListe = remember(dansColmatage) { MemoListe() }
                // Whenever the memo is replaced or the shell leaves composition, the old memo is
                // emptied.
                androidx.compose.runtime.DisposableEffect(memoListe) {
                    onDispose { memoListe.vider() }
                }
                // A host callback takes priority; without one, the dossier opens in place of the
                // current screen.
                val ouvrirFiche: (Long) -> Unit = { id ->
                    if (ouvrirDossier != null) ouvrirDossier(id) else ecran = Ecran.Dossier(id)
                }
                when (val e = ecran) {
                    // The list uses the memo's own store, so its ViewModel outlives a visit to a
                    // dossier and back.
                    Ecran.Liste -> AvecViewModels(memoListe.store) {
                        val vm: DossierListViewModel = viewModel { DossierListViewModel(repo) }
                        EcranListeDossiers(vm, nomUtilisateur, memoListe, ouvrirFiche)
                    }
                    is Ecran.Dossier -> AvecViewModels("dossier-${e.id}") {
                        val vm: DossierViewModel = viewModel { DossierViewModel(repo, e.id) }
                        // Closing always returns to the list, even when the dossier was opened
                        // from Devis or Planning.
                        EcranDossier(vm, onFermer = { ecran = Ecran.Liste })
                    }
                    is Ecran.Atelier -> EcranModuleAtelier(e.module, expExpress)
                    Ecran.Devis -> AvecViewModels("devis") {
                        val vm: DevisListViewModel = viewModel { DevisListViewModel(repo) }
                        EcranDevis(vm, ouvrirFiche)
                    }
                    Ecran.Planning -> EcranPlanning(repo, ouvrirFiche)
                    Ecran.Outils -> AvecViewModels("outils") {
                        // The read and save functions let the ThOR session persist in local
                        // settings between launches.
                        val vm: OutilsViewModel = viewModel {
                            OutilsViewModel(
                                ThorApi(config.thorUrl),
                                ::lireSessionThor,
                                ::ecrireSessionThor,
                            )
                        }
                        EcranOutils(vm)
                    }
                }
            }
        }
        SnackbarHost(snackbar)
    }
}

/** Propriétaire lifecycle partagé, clé éphémère, pour donner des ViewModels au sous-arbre courant. */
@Composable
private fun AvecViewModels(cle: String, contenu: @Composable () -> Unit) {
    // A new store is created for each key. When the key changes, disposing the old store clears
    // its ViewModels.
    val store = remember(cle) { ViewModelStore() }
    androidx.compose.runtime.DisposableEffect(store) { onDispose { store.clear() } }
    AvecViewModels(store, contenu)
}

/** Propriétaire lifecycle sur un store FOURNI (vies plus longues que la composition, ex. mémo). */
@Composable
private fun AvecViewModels(store: ViewModelStore, contenu: @Composable () -> Unit) {
    // The owner is rebuilt only when the store changes, so `viewModel()` lookups inside `contenu`
    // keep finding the same instances.
    val owner = remember(store) {
        object : ViewModelStoreOwner { override val viewModelStore: ViewModelStore = store }
    }
    // Calls to `viewModel()` inside `contenu` resolve against this owner instead of any outer one.
    androidx.compose.runtime.CompositionLocalProvider(
        androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner provides owner,
    ) { contenu() }
}

/**
 * Fiche d'un seul dossier, sans barre latérale, pour une fenêtre dédiée.
 * `onTitre` reçoit le titre de la fiche ; `demandeFermeture` et `onFermer` pilotent la fermeture.
 */
@Composable
fun FenetreDossier(
    config: TelranexConfig,
    id: Long,
    demandeFermeture: Int,
    onTitre: (String) -> Unit,
    onFermer: () -> Unit,
) {
    // This is the same repository choice as in TelranexApp, but each window builds its own
    // instance.
    val repo: DossierRepository = remember(config.apiBaseUrl) {
        config.apiBaseUrl?.let { MypressoDossierRepository(TelranexApi(it)) } ?: DemoDossierRepository()
    }
    TelranexTheme {
        // The key matches the main shell's dossier key, but this store is separate, so the window
        // has its own ViewModel.
        AvecViewModels("dossier-$id") {
            val vm: DossierViewModel = viewModel { DossierViewModel(repo, id) }
            // Each change to the header re-runs the effect, which passes the header and `onTitre`
            // to `fenetreDossierTitre`.
            val titreEnt = vm.state.collectAsState().value.entete
            LaunchedEffect(titreEnt) { fenetreDossierTitre(titreEnt, onTitre) } // → titre de la fenêtre
            EcranDossier(vm, demandeFermeture = demandeFermeture, onFermer = onFermer)
        }
    }
}
