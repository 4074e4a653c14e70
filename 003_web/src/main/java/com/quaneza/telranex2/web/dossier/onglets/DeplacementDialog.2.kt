/*
 * Builds the travel-cost dialog for a quote. It first seeds editable state from saved settings:
 * the sector, vehicle, fuel consumption, fuel prices and hourly rate. A one-off effect may then
 * replace the fuel prices with today's prices. Each trip gets its own route effect, keyed by its
 * id and restarted when its `calcul` counter changes. The trip costs are recomputed on every
 * recomposition, and all state and totals are passed to `dialogContent`.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.quaneza.atelierpresto.loadSetting
import com.quaneza.atelierpresto.saveSetting
import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.model.Itineraire
import com.quaneza.telranex2.model.PrixCarburants
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.components.VChamp
import com.quaneza.telranex2.web.components.VChampDecimal
import com.quaneza.telranex2.web.theme.Pro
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
    carte: (suspend (traces: List<List<Pair<Double, Double>>>, largeur: Int, hauteur: Int) -> ByteArray?)?,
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
        mutableStateOf(d.site.trim().let { if (it.isEmpty()) "" else texteAvecFrance(it) })
    }
    val consos = remember {
        // Each vehicle takes its saved consumption when `reel` returns one, otherwise its own
        // `consoDefaut`.
        mutableStateMapOf<Vehicule, Double?>().also { m ->
            Vehicule.entries.forEach { v -> m[v] = reel("deplacement.conso." + v.name) ?: v.consoDefaut }
        }
    }
    val carburant = remember { mutableStateOf<Double?>(reel("deplacement.prix_carburant") ?: 1.75) }
    val essence = remember { mutableStateOf<Double?>(reel("deplacement.prix_essence") ?: 1.80) }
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
                        tr.peagesAller = it.peagesPour(tr.vehicule) ?: tr.peagesAller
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

// Corps de l'assistant : trajets et paramètres à gauche, carte et coûts à droite.
@Composable
private fun dialogContent(
    onFermer: () -> Unit,
    d: Devis,
    courant: Trajet,
    trajets: SnapshotStateList<Trajet>,
    arrivee: MutableState<String>,
    choisi: MutableState<Int>,
    prochainId: MutableState<Int>,
    uri: UriHandler,
    consos: SnapshotStateMap<Vehicule, Double?>,
    carburant: MutableState<Double?>,
    essence: MutableState<Double?>,
    prixDuJour: MutableState<Boolean?>,
    taux: MutableState<Double?>,
    coef: MutableState<Double?>,
    carte: (suspend (List<List<Pair<Double, Double>>>, Int, Int) -> ByteArray?)?,
    calcules: List<Cout>,
    total: Double,
    k: Double,
    couts: List<Cout?>,
    onAjouter: (List<LigneTransport>) -> Unit,
) {
    val forme = RoundedCornerShape(16.dp)
    Column(
        Modifier.widthIn(max = 1500.dp / 0.92f).fillMaxWidth(0.92f).fillMaxHeight(0.9f)
            .clip(forme).background(Pro.surface).border(1.dp, Pro.bordureForte, forme).padding(20.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Déplacement", color = Pro.texte, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(listOf("Devis N° ${d.numero}", d.societe.trim(), d.site.trim()).filter { it.isNotBlank() }.joinToString(" – "),
                    color = Pro.discret, fontSize = 12.sp)
            }
            IconButton(onClick = onFermer) { Icon(Icons.Outlined.Close, "Fermer", tint = Pro.texte2) }
        }
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // ── Trajets et paramètres ──
            Column(Modifier.weight(0.55f).fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    ChipsTrajets(trajets, courant, prochainId, choisi)
                }
                Section("Agence de départ")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    choixSecteurs(courant)
                }
                VChamp(courant.depart, { changerDepart(courant, it) }, Modifier.fillMaxWidth(), libelle = "Adresse de départ", remplir = true)
                VChamp(arrivee.value, { surArriveeChangee(arrivee, it) }, Modifier.fillMaxWidth(), libelle = "Adresse du site", remplir = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    VBouton("Calculer l'itinéraire", { courant.calcul++ }, icone = Icons.Outlined.Route, couleur = Pro.primaire)
                    VBouton("Google Maps", { ouvrirGoogle(uri, courant, arrivee) }, icone = Icons.Outlined.Map, couleur = Pro.texte2)
                    if (courant.enCours) CircularProgressIndicator(Modifier.width(16.dp).height(16.dp), strokeWidth = 2.dp, color = Pro.primaire)
                }
                courant.erreur?.let { Text(it, color = Pro.rouge.fort, fontSize = 12.sp) }
                courant.itineraire?.let {
                    Text("Aller : ${km(it.distanceMetres.toDouble())} · ${duree(it.dureeSecondes.toDouble())}" +
                        (it.sourcePeages?.let { s -> " · péages : $s" } ?: ""), color = Pro.discret, fontSize = 12.sp)
                }
                Section("Véhicule")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Vehicule.entries.forEach { v ->
                        Choix(v.libelle, v == courant.vehicule) {
                            courant.vehicule = v
                            // Le véhicule choisi est gardé pour le prochain déplacement ; les péages suivent sa classe.
                            saveSetting("deplacement.vehicule", v.name)
                            courant.itineraire?.peagesPour(v)?.let { courant.peagesAller = it }
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    VChampDecimal(courant.vehicules, { changerVehicules(courant, it) }, Modifier.weight(1f), 0, libelle = "Véhicules")
                    VChampDecimal(courant.techniciens, { changerTechniciens(courant, it) }, Modifier.weight(1f), 0, libelle = "Techniciens")
                    VChampDecimal(courant.allersRetours, { changerAllersRetours(courant, it) }, Modifier.weight(1f), 0, libelle = "Allers-retours")
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    VChampDecimal(courant.peagesAller, { changerPeagesAller(courant, it) }, Modifier.weight(1f), libelle = "Péages aller (€)")
                    VChampDecimal(consos[courant.vehicule], { changerConso(consos, courant, it) }, Modifier.weight(1f), 1, libelle = "Conso (L/100 km)")
                }
                Section("Prix et taux")
                Text(when (prixDuJour.value) {
                    null -> "Lecture des prix du jour…"
                    true -> "Prix du carburant du jour"
                    false -> "Prix du jour indisponibles : prix enregistrés"
                }, color = Pro.discret, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    VChampDecimal(carburant.value, { changerCarburant(carburant, it) }, Modifier.weight(1f), 3, libelle = "Gazole (€/L)")
                    VChampDecimal(essence.value, { changerEssence(essence, it) }, Modifier.weight(1f), 3, libelle = "Essence (€/L)")
                    VChampDecimal(taux.value, { changerTaux(taux, it) }, Modifier.weight(1f), libelle = "Taux horaire (€)")
                    VChampDecimal(coef.value, { changerCoef(coef, it) }, Modifier.weight(1f), libelle = "Coefficient")
                }
            }
            // ── Carte et coûts ──
            Column(Modifier.weight(0.45f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(12.dp)).background(Pro.surface3)) {
                    CarteGoogleOuPlan(trajets.mapNotNull { it.itineraire?.trace }, carte)
                }
                trajets.forEachIndexed { n, tr -> Repere("${n + 1}", couleurTrajet(n), "${libelleTrajet(n, tr)} : ${tr.depart}") }
                Repere("S", Color(0xFFDC2626), arrivee.value)
                Row(Modifier.fillMaxWidth()) {
                    Text("Trajet", Modifier.weight(2f), color = Pro.discret, fontSize = 11.sp)
                    listOf("Carburant", "Péages", "Temps", "Total").forEach { Text(it, Modifier.weight(1f), color = Pro.discret, fontSize = 11.sp) }
                }
                trajets.forEachIndexed { n, tr ->
                    val c = couts.getOrNull(n)
                    Row(Modifier.fillMaxWidth()) {
                        Text(libelleTrajet(n, tr), Modifier.weight(2f), color = Pro.texte, fontSize = 12.sp)
                        Montant(c?.carburant, 1f); Montant(c?.peages, 1f); Montant(c?.temps, 1f); Montant(c?.total, 1f, gras = true)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Tuile("Distance", km(calcules.sumOf { it.metresTotal }), Modifier.weight(1f))
                    Tuile("Carburant", "${entier(calcules.sumOf { it.litres })} L", Modifier.weight(1f))
                    Tuile("Heures", nombre(calcules.sumOf { it.heuresHommes }), Modifier.weight(1f))
                }
                Ligne("Total du déplacement", "× ${nombre(k)}", if (calcules.isEmpty()) null else total * k, gras = true)
                VBouton("Ajouter au chiffrage", { ajouterLignes(d, trajets, onAjouter, arrivee, couts, k, taux) },
                    Modifier.fillMaxWidth(), icone = Icons.Outlined.Add, couleur = Pro.primaire, actif = calcules.isNotEmpty(), plein = true)
            }
        }
    }
}
