/*
 * Supports a dossier's trip list: callbacks forward the arrival text and the chosen index to state
 * writers, and ajouterTrajet appends a Trajet with a free sector, the current vehicle and the next
 * id, then selects it.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quaneza.telranex2.web.planning.SECTEURS
import com.quaneza.telranex2.web.planning.cleSecteur

// ── Liste des trajets ─────────────────────────────────────────────────────
internal fun texteAvecFrance(it: String) = "$it, France"
internal fun surArriveeChangee(arrivee: MutableState<String>, it: String) { arrivee.value = it }
/**
 * Takes the index first, as choisir does.
 */
internal fun surChoixChange(n: Int, choisi: MutableState<Int>) = choisir(n, choisi)

// Ajoute un trajet : 1er secteur libre (pas déjà pris par un autre trajet
// du même dossier), copie le véhicule du trajet courant, puis le sélectionne.
internal fun ajouterTrajet(trajets: SnapshotStateList<Trajet>, courant: Trajet,
                          prochainId: MutableState<Int>, choisi: MutableState<Int>) {
    // 1er secteur libre ; repli sur le 1er configuré.
    val a = (SECTEURS.firstOrNull { s ->
        trajets.none { it.agence.let { ag -> cleSecteur(ag) == cleSecteur(s) } }
    } ?: SECTEURS.first())
    // Reads the counter, then bumps it, so successive trips get distinct ids.
    val i = prochainId.value; prochainId.value = i + 1
    val t = Trajet(i, a, adresseAgence(a), courant.vehicule, 1.0)
    t.calcul = 1
    // Adding first makes lastIndex the new trip's index, e.g. 2 when two trips already existed.
    trajets.add(t); choisir(trajets.lastIndex, choisi)
}
