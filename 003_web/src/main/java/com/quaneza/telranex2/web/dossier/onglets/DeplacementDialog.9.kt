/*
 * Handlers for a travel-cost dialog, each writing one input into either a Trajet or a shared
 * Compose state, and passing fuel price, petrol price, hourly rate and per-vehicle consumption to
 * garder under fixed keys. choixSecteurs draws one Choix per sector and, on selection, resets the
 * trip's start to that agency's address. ajouterLignes turns each trip that has a computed Cout
 * into quote lines scaled by k and hands them to onAjouter in one batch.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.platform.UriHandler
import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.web.planning.SECTEURS
import com.quaneza.telranex2.web.planning.cleSecteur

// ── Trajet ─────────────────────────────────────────────────────────────────────

// Choix de l'agence de départ : repart de l'adresse de l'agence et relance le calcul.
@Composable
internal fun FlowRowScope.choixSecteurs(tr: Trajet) {
    for (a in SECTEURS) {
        // Sectors are matched through cleSecteur keys, not raw strings, so differently written
        // names of the same agency still mark it active.
        val actif = cleSecteur(a) == cleSecteur(tr.agence)
        // Keyed on tr and a so the click lambda is rebuilt when either changes.
        Choix(a, actif, remember(tr, a) {
            {
                tr.agence = a
                tr.depart = adresseAgence(a)
                // The old itinerary was computed from the previous departure address, so it is
                // dropped before calcul is bumped.
                tr.itineraire = null
                tr.calcul++
            }
        })
    }
}

internal fun changerDepart(tr: Trajet, it: String) {
    tr.depart = it
}

internal fun ouvrirGoogle(uri: UriHandler, tr: Trajet, arrivee: MutableState<String>) =
    uri.openUri(lienGoogle(arrivee, tr))

// La consommation saisie est mémorisée par type de véhicule.
internal fun changerConso(consos: SnapshotStateMap<Vehicule, Double?>, tr: Trajet, it: Double?) {
    // Null is stored too, so clearing the field erases the value remembered for that vehicle type.
    consos[tr.vehicule] = it
    garder("deplacement.conso." + tr.vehicule.name, it)
}

internal fun changerVehicules(tr: Trajet, it: Double?) {
    tr.vehicules = it
}

internal fun changerPeagesAller(tr: Trajet, it: Double?) {
    tr.peagesAller = it
}

internal fun changerTechniciens(tr: Trajet, it: Double?) {
    tr.techniciens = it
}

internal fun changerAllersRetours(tr: Trajet, it: Double?) {
    tr.allersRetours = it
}

// ── Prix et taux ───────────────────────────────────────────────────────────────

internal fun changerCarburant(carburant: MutableState<Double?>, it: Double?) {
    carburant.value = it
    garder("deplacement.prix_carburant", it)
}

internal fun changerEssence(essence: MutableState<Double?>, it: Double?) {
    essence.value = it
    garder("deplacement.prix_essence", it)
}

internal fun changerTaux(taux: MutableState<Double?>, it: Double?) {
    taux.value = it
    garder("deplacement.taux_horaire", it)
}

/**
 * Unlike the other rates, the coefficient is not passed to garder, so it is not kept.
 */
internal fun changerCoef(coef: MutableState<Double?>, it: Double?) {
    coef.value = it
}

internal fun choisir(i: Int, choisi: MutableState<Int>) {
    choisi.value = i
}

// ── Ajout des lignes de coût au devis ──────────────────────────────────────────

internal fun ajouterLignes(
    d: Devis,
    trajets: SnapshotStateList<Trajet>,
    onAjouter: (List<LigneTransport>) -> Unit,
    arrivee: MutableState<String>,
    couts: List<Cout?>,
    k: Double,
    taux: MutableState<Double?>,
) {
    // La destination de la note : on prend le lieu d'intervention, à défaut le début de l'adresse d'arrivée.
    val dest = d.site.trim().ifBlank { arrivee.value.substringBefore(',') }
    // couts runs parallel to trajets by index and must be at least as long; trips whose cost is
    // null produce no line.
    val lignes = trajets.mapIndexedNotNull { i, t -> couts[i]?.let { t to it } }.flatMap { (tr, c) ->
        val ar = entier(tr.allersRetours ?: 1.0)
        // Identity comparison: only the first trip is labelled Déplacement, every other trip is
        // Renfort.
        val origine = if (tr === trajets.first()) "Déplacement ${tr.agence}" else "Renfort ${tr.agence}"
        buildList<LigneTransport> {
            // Example: carburant 30, péages 12, k 1.2 gives a unit price of 50.4.
            add(LigneTransport(
                designation = "$origine → $dest : ${km(c.metresTotal)} ($ar A/R, ${entier(tr.vehicules ?: 1.0)} ${tr.vehicule.libelle}) – carburant et péages",
                moFo = "FO", quantite = 1.0,
                prixVente = arrondi2((c.carburant + c.peages) * k),
            ))
            // The labour line needs a rate and positive man-hours; the null check makes the later
            // taux.value!! non-null.
            if (taux.value != null && c.heuresHommes > 0.0) {
                add(LigneTransport(
                    designation = "Temps de trajet $origine : ${entier(tr.techniciens ?: 0.0)} technicien${if ((tr.techniciens ?: 0.0) > 1.0) "s" else ""} × ${duree(c.secondesTotal)} (heures)",
                    moFo = "MO", quantite = c.heuresHommes,
                    prixVente = arrondi2(taux.value!! * k),
                ))
            }
        }
    }
    // onAjouter is never called with an empty list.
    if (lignes.isNotEmpty()) onAjouter(lignes)
}
