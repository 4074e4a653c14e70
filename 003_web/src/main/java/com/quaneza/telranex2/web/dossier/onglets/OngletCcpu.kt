/*
 * Shows the CCPU tab in one of three states, chosen from `chargement`: a spinner, an error with a
 * retry button, or, once loaded, a banner with the two steel grades above two side-by-side tables.
 * Each rod/nut and each plate is turned into a Triple of id, cell texts and highlight flag, which
 * `Tableau` lays out with the weight of its column. Nothing is changed here. Delete clicks pass
 * the row id to `onSupprimerTige` or `onSupprimerTole`, and the caller must supply a new `ccpu`
 * before the row disappears.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaneza.telranex2.model.Ccpu
import com.quaneza.telranex2.presentation.Chargement
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.theme.VColors

/** Onglet CCPU : nuances, tiges/écrous et plaques d'acier, avec suppression de lignes. */
@Composable
fun OngletCcpu(
    ccpu: Ccpu,
    chargement: Chargement,
    onRecharger: () -> Unit,
    onSupprimerTige: (Long) -> Unit,
    onSupprimerTole: (Long) -> Unit,
    onMessage: (String) -> Unit,
) {
    // `ccpu` is read only in the `Charge` branch, so whatever it holds during loading or after an
    // error is never shown.
    when (chargement) {
        // Not-loaded and loading look the same, and neither offers a retry.
        Chargement.NonCharge, Chargement.EnCours -> {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(color = VColors.orange)
                Spacer(Modifier.height(12.dp))
                Text("Chargement du CCPU…", color = VColors.encreDouce)
            }
        }
        is Chargement.Erreur -> {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Le CCPU n'a pas pu être chargé : ${chargement.message}", color = VColors.rougeVif)
                Spacer(Modifier.height(12.dp))
                // Retrying only calls `onRecharger`; the screen changes once the caller passes a
                // new `chargement`.
                VBouton("Réessayer", onClick = onRecharger)
            }
        }
        Chargement.Charge -> {
            Column(Modifier.fillMaxSize().padding(10.dp)) {
                Row(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(VColors.jauneLigne)
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Filled.Warning, null, Modifier.size(24.dp), tint = VColors.orangeTitre)
                    Spacer(Modifier.width(12.dp))
                    // Both grades are shown as they are, with no fallback text if a value is
                    // blank.
                    Text("Nuance toles : ${ccpu.nuanceToles} - Tiges Écrous : ${ccpu.nuanceTigesEcrous}", fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(16.dp))
                Row(
                    Modifier,
                    horizontalArrangement = Arrangement.spacedBy(50.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The 0.8 and 1 weights share the width left after the 50dp gap, so the
                    // rods/nuts table gets about 0.8 / 1.8 ≈ 44% of it and the plates table about
                    // 56%.
                    Column(Modifier.weight(.8f)) {
                        // The add button only reports a notice through `onMessage`; no row is
                        // created.
                        EnteteTable("Tiges et écrous utilisé", "Ajouter tiges / écrous") {
                            onMessage("Ajout tiges / écrous : à venir")
                        }
                        Tableau(
                            colonnes = listOf("Repère" to 1.4f, "N° coulé" to 1.1f, "N° cde" to .7f),
                            lignes = ccpu.tigesEcrous.map {
                                // The three cells follow the order of the three columns above;
                                // `false` keeps these rows on the panel background.
                                Triple(it.id, listOf(it.repere, it.numeroCoulee, it.numeroCommande), false)
                            },
                            onSupprimer = onSupprimerTige
                        )
                    }
                    Column(Modifier.weight(1f)) {
                        EnteteTable("Plaque(s) d'acier utilisée(s)", "Ajouter des toles") {
                            onMessage("Ajout tôles : à venir")
                        }
                        Tableau(
                            colonnes = listOf(
                                "Repère" to .9f, "N° coulé" to 1.2f, "N° Ordre" to 1.2f,
                                "N° cde" to .7f, "Nuance" to .8f
                            ),
                            lignes = ccpu.toles.map {
                                // The five cells match the five columns in order, and `true`
                                // paints every plate row in the yellow line colour.
                                Triple(
                                    it.id,
                                    listOf(it.repere, it.numeroCoulee, it.numeroOrdre, it.numeroCommande, it.nuance),
                                    true
                                )
                            },
                            onSupprimer = onSupprimerTole
                        )
                    }
                }
            }
        }
    }
}

/**
 * Title row for a table, with the heading on the left and an add button on the right.
 */
@Composable
private fun EnteteTable(titre: String, bouton: String, onAjouter: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 makes the title take all the room the button leaves, which pushes the button to
        // the right edge.
        Text(
            titre, Modifier.weight(1f),
            color = VColors.encreDouce,
            fontWeight = FontWeight.Bold,
            fontSize = 15.sp
        )
        VBouton(bouton, onAjouter, icone = Icons.Filled.Add, couleurTexte = VColors.encreDouce)
    }
}

/** lignes : Triple(idPourSuppression, cellules, fondJaune). */
@Composable
private fun Tableau(
    colonnes: List<Pair<String, Float>>,
    lignes: List<Triple<Long, List<String>, Boolean>>,
    onSupprimer: (Long) -> Unit
) {
    // Rounded panel with an orange border; the header is always drawn, even when there are no
    // rows.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(VColors.panneau)
            .border(1.dp, VColors.orange.copy(.4f), RoundedCornerShape(12.dp))
    ) {
        // Header strip of fixed 40dp height with a faint orange tint.
        Row(
            Modifier.fillMaxWidth().height(40.dp).background(VColors.orange.copy(.12f)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Header cells use the same weights as the data cells, so columns line up. For
            // example, weights 1.4, 1.1 and 0.7 add up to 3.2, and the first column gets 1.4 / 3.2
            // ≈ 44% of the row.
            colonnes.forEach { (t, w) ->
                Text(
                    t, Modifier.weight(w),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
            // Holds a 44dp blank at the end, the same width as the delete box in each row, so the
            // weighted columns share the same width in both.
            Spacer(Modifier.width(44.dp))
        }
        // A 1dp divider is drawn before every row, including the first, which separates it from
        // the header.
        lignes.forEach { (id, cellules, jaune) ->
            Box(Modifier.fillMaxWidth().height(1.dp).background(VColors.bordureClaire))
            Row(
                Modifier.fillMaxWidth().height(32.dp)
                    .background(if (jaune) VColors.jauneLigne else VColors.panneau),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // `colonnes[i]` is looked up by cell index, so a row must not have more cells than
                // there are columns; fewer cells just leave the remaining space empty.
                cellules.forEachIndexed { i, c ->
                    Text(
                        c, Modifier.weight(colonnes[i].second),
                        fontWeight = if (i == 0) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.Center
                    )
                }
                // The whole 44dp by 32dp box is the click target, and it calls `onSupprimer`
                // straight away with the row id, without asking for confirmation.
                Box(
                    Modifier.width(44.dp).fillMaxHeight().clickable { onSupprimer(id) },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Filled.Delete,
                        "Supprimer",
                        Modifier.size(16.dp),
                        tint = VColors.rougeVif
                    )
                }
            }
        }
        // With an empty list, only this centred text appears under the header.
        if (lignes.isEmpty()) {
            Text(
                "Aucune ligne",
                Modifier.fillMaxWidth().padding(12.dp),
                color = VColors.encreDouce,
                textAlign = TextAlign.Center
            )
        }
    }
}
