/*
 * Builds the travel-cost dialog for a quote. It first seeds editable state from saved settings:
 * the sector, vehicle, fuel consumption, fuel prices and hourly rate. A one-off effect may then
 * replace the fuel prices with today's prices. Each trip gets its own route effect, keyed by its
 * id and restarted when its `calcul` counter changes. The trip costs are recomputed on every
 * recomposition, and all state and totals are passed to `dialogContent`.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.quaneza.atelierpresto.loadSetting
import com.quaneza.atelierpresto.saveSetting
import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.model.Itineraire
import com.quaneza.telranex2.model.PrixCarburants
import com.quaneza.telranex2.web.planning.SECTEURS
import com.quaneza.telranex2.web.planning.cleSecteur
import java.util.concurrent.CancellationException
import kotlin.Pair

/**
 * Assistant « Déplacement ». Les consommations, prix du carburant et taux
 * horaire sont préremplis depuis les réglages enregistrés ; les prix du jour,
 * lorsqu'ils sont disponibles, remplacent ces valeurs et sont enregistrés.
 */
@Composable
fun DeplacementDialog(
    d: Devis,
    itineraire: suspend (depart: String, arrivee: String) -> Itineraire,
    carte: (suspend (traces: List<List<Pair<Double, Double>>>, largeur: Int, hauteur: Int) -> ByteArray)?,
    carburants: (suspend () -> PrixCarburants?)?,
    onAjouter: (List<LigneTransport>) -> Unit,
    onFermer: () -> Unit,
) {
    // The sector is the one whose `cleSecteur` key matches the quote's imputation. If none
    // matches, the first entry of `SECTEURS` is used.
    val agenceDevis =
        SECTEURS.firstOrNull { cleSecteur(it) == cleSecteur(d.imputation) } ?: SECTEURS.first()
    // Falls back to TRAFIC when no vehicle is saved or the saved name is no longer an enum entry.
    val vehiculeGarde =
        Vehicule.entries.firstOrNull { it.name == loadSetting("deplacement.vehicule") } ?: Vehicule.TRAFIC

    // Les paramètres se préremplissent depuis les réglages enregistrés
    // (consos, prix, taux) et restent éditables dans cette session.
    val arrivee = remember {
        // A blank site gives an empty arrival, so the route effects skip computing until one is
        // entered.
        mutableStateOf(d.site.trim().let { if (it.isEmpty()) "" else formatSite(it).toString() })
    }
    val consos = remember {
        // Each vehicle takes its saved consumption when `reel` returns one, otherwise its own
        // `consoDefaut`.
        mutableStateMapOf<Vehicule, Double>().also { m ->
            Vehicule.entries.forEach { v -> m[v] = reel("deplacement.conso." + v.name) ?: v.consoDefaut }
        }
    }
    val carburant = remember { mutableStateOf(reel("deplacement.prix_carburant") ?: 1.75) }
    val essence = remember { mutableStateOf(reel("deplacement.prix_essence") ?: 1.80) }
    // The value is null while the lookup is pending. It becomes true if at least one price
    // arrived, and false when none arrived or the call failed.
    val prixDuJour = remember { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(Unit) {
        prixDuJour.value = try {
            val p = carburants?.invoke()
            // Only the prices actually returned overwrite the field and the setting, so a missing
            // essence price keeps the previous one.
            p?.gazole?.let { carburant.value = it; garder("deplacement.prix_carburant", it) }
            p?.essence?.let { essence.value = it; garder("deplacement.prix_essence", it) }
            p?.gazole != null || p?.essence != null
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the composition stops the coroutine instead
            // of recording false.
            throw e
        } catch (e: Exception) {
            false
        }
    }
    // This value may be null when no rate has been saved.
    val taux = remember { mutableStateOf(reel("deplacement.taux_horaire")) }
    // The field stays nullable while being edited; `k` treats null as 1.0.
    var coef = remember { mutableStateOf<Double?>(1.0) }

    // Déplacements du devis, chacun avec son véhicule.
    val prochainId = remember { mutableStateOf(1) }
    val trajets = remember {
        mutableStateListOf(
            Trajet(0, agenceDevis, adresseAgence(agenceDevis), vehiculeGarde, 2.0),
        )
    }
    // Déplacement affiché dans le formulaire.
    val choisi = remember { mutableStateOf(0) }
    // A selection index outside the list falls back to the first trip.
    var courant = trajets.getOrNull(choisi.value) ?: trajets.first()

    // Chaque trajet relance le calcul de son itinéraire quand son compteur
    // `calcul` change.
    trajets.forEach { tr ->
        key(tr.id) {
            // `key(tr.id)` keeps each effect bound to its own trip, so removing or reordering
            // trips does not restart the others. The effect runs once on entry and again whenever
            // `calcul` changes.
            LaunchedEffect(tr.calcul) {
                if (tr.depart.isNotBlank() && arrivee.value.isNotBlank()) {
                    tr.enCours = true
                    tr.erreur = null
                    try {
                        val it = itineraire(tr.depart.trim(), arrivee.value.trim())
                        tr.itineraire = it
                        // Péages estimés d'après l'itinéraire, sinon le montant
                        // déjà saisi est conservé.
                        tr.peagesAller = peagesPour(it, tr.vehicule) ?: tr.peagesAller
                        // The departure is saved per sector only after a route succeeds.
                        saveSetting("deplacement.adresse." + cleSecteur(tr.agence), tr.depart.trim())
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        tr.itineraire = null
                        // When the exception has no message, a generic network error is shown.
                        tr.erreur = e.message ?: "erreur réseau"
                    } finally {
                        tr.enCours = false
                    }
                } else if (tr.calcul > 0) {
                    tr.erreur = "Saisissez l'adresse de départ et celle du site."
                }
            }
        }
    }
    // `cout` is recomputed on every recomposition. A trip that yields null is left out of
    // `calcules`, so `total` sums only the costed trips.
    val couts = trajets.map { tr -> cout(consos, carburant, essence, taux, tr) }
    val calcules = couts.filterNotNull()
    val total = calcules.sumOf { it.total }
    val k = coef.value ?: 1.0
    val uri = LocalUriHandler.current

    // Turning off the platform default width lets the dialog content size itself.
    Dialog(onDismissRequest = onFermer, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        dialogContent(
            onFermer = onFermer,
            d = d,
            courant = courant,
            trajets = trajets,
            arrivee = arrivee,
            choisi = choisi,
            prochainId = prochainId,
            uri = uri,
            consos = consos,
            carburant = carburant,
            essence = essence,
            prixDuJour = prixDuJour,
            taux = taux,
            coef = coef,
            carte = carte,
            calcules = calcules,
            total = total,
            k = k,
            couts = couts,
            onAjouter = onAjouter,
        )
    }
}
