/*
 * Draws a planning timeline of slots. A ruler comes first, then one band per column. Each band
 * holds its slots in lanes, and its height grows with the number of lanes.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.CreneauPlanning
import com.quaneza.telranex2.web.theme.Pro

// --- Chronologie -------------------------------------------------------------------------------

/**
 * Contenu de la chronologie : la réglette, puis une bande par colonne avec son libellé et ses
 * créneaux répartis en couloirs.
 */
@Composable
private fun BoxWithConstraintsScope.vueChronologieContent(
    libelle: Dp,
    colonnes: List<Pair<String, String>>,
    creneaux: List<CreneauPlanning>,
    hauteurLigne: Dp,
    maintenant: Int?,
    onOuvrir: (CreneauPlanning) -> Unit,
) {
    // The label width is taken off the available width to get the track width, so a 900dp box with
    // a 160dp label leaves a 740dp track.
    val largeur = maxWidth - libelle
    Column {
        // la règle
        Row { Spacer(Modifier.width(libelle)); Reglette(largeur) }

        colonnes.forEach { (cle, nom) ->
            val liste = creneaux.filter { cleSecteur(it.imputation) == cle }
            val (lignes, n) = couloirs(liste)
            // A band that needs three lanes is three row heights tall.
            val hauteur = hauteurLigne * n
            Box(Modifier.fillMaxWidth().height(1.dp).background(Pro.bordure)) // séparateur
            Row(Modifier.fillMaxWidth().height(hauteur)) {
                Column(
                    Modifier.width(libelle).fillMaxHeight().padding(end = 8.dp),
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text(nom, color = Pro.texte, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // An empty column reads "libre", one slot reads "1 créneau" and three read "3
                    // créneaux".
                    val appart = if (liste.isEmpty()) "libre" else "${liste.size} créneau${if (liste.size > 1) "x" else ""}"
                    Text(appart, color = Pro.discret, fontSize = 11.sp)
                }
                Box(Modifier.width(largeur).fillMaxHeight()) {
                    // The background is placed first in the Box, so the slot blocks are drawn over
                    // it.
                    FondFrise(largeur, hauteur, maintenant)
                    liste.forEach { c ->
                        BlocFrise(c, largeur, lignes[c.id] ?: 0, hauteurLigne, c.client(), { onOuvrir(c) })
                    }
                }
            }
        }
    }
}
