/*
 * Lays out planning slots as a board of side-by-side columns, one per key/name pair. Each column
 * shows only the visible slots whose normalized imputation key matches its own key, sorted by two
 * criteria. A badge in the header counts every slot for that key, whether filtered out or not. A
 * column body shows a loading message, an empty-state message or slot cards, and each card
 * forwards its slot to the caller's click handler.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.CreneauPlanning
import com.quaneza.telranex2.web.theme.Pro

/**
 * Vue par secteurs : une colonne par secteur, chaque carte ouvre sa fiche au clic.
 */
@Composable
private fun VueSecteurs(colonnes: List<Pair<String, String>>, visibles: List<CreneauPlanning>, tous: List<CreneauPlanning>, enChargement: Boolean, onOuvrir: (CreneauPlanning) -> Unit) {
    // BoxWithConstraints is used because the column width is computed from maxWidth, the width the
    // parent actually allows.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The gutter appears twice: once in the width formula and once as the Row spacing. The two
        // must stay equal, or the columns will no longer fill the screen exactly. For example,
        // with 1000 dp and 4 columns, each column is (1000 − 30) / 4 = 242.5 dp. With 6 columns
        // the result, about 158 dp, is raised to 230 dp, which gives 1430 dp in total, so the
        // board scrolls.
        val gouttiere = 10.dp
        // Au moins ~230 dp par colonne ; sinon la largeur disponible est partagée entre
        // les colonnes. Le conteneur défile horizontalement quand le total dépasse la largeur.
        val largeur = maxOf(230.dp, (maxWidth - gouttiere * (colonnes.size - 1)) / colonnes.size)
        // Row défilant horizontalement : chaque colonne garde sa largeur `largeur`.
        Row(
            Modifier.fillMaxSize().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(gouttiere), verticalAlignment = Alignment.Top,
        ) {
            // The key drives filtering and counting, while the name is only the header label.
            colonnes.forEach { (cle, nom) ->
                // On partitionne sur la clé de colonne (normalisée), pas sur le libellé.
                val liste = visibles.filter { cleSecteur(it.imputation) == cle }
                    .sortedWith(compareBy({ it.vueSecteursTri1() }, { it.vueSecteursTri2() }))
                // The count is taken from every slot, not from the visible ones. This lets the
                // badge and the empty message tell "filtered out" apart from "nothing at all".
                val total = tous.count { cleSecteur(it.imputation) == cle }
                Column(
                    Modifier.width(largeur).fillMaxHeight().clip(RoundedCornerShape(12.dp))
                        .background(Pro.surface).border(1.dp, Pro.bordure, RoundedCornerShape(12.dp)),
                ) {
                    // En-tête pleine largeur primaire + compteur en pastille
                    Row(
                        Modifier.fillMaxWidth().background(Pro.primaire)
                            .padding(horizontal = 12.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The weight of 1 makes the name take the leftover width, which pushes the
                        // badge to the right edge.
                        Text(nom, Modifier.weight(1f), color = Color.White,
                            fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        // When the count is zero, no badge is drawn at all, rather than an empty
                        // circle or a "0".
                        if (total > 0) {
                            Box(
                                Modifier.size(22.dp).clip(CircleShape)
                                    .background(Color.White.copy(alpha = 0.25f)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(total.toString(), color = Color.White,
                                    fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                    // Each column body has its own remembered scroll state, so every column
                    // scrolls vertically on its own while the header stays fixed.
                    Column(
                        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The loading message takes precedence over both empty-state messages.
                        if (enChargement) {
                            Text("Chargement…", color = Pro.discret, fontSize = 12.sp)
                        } else if (liste.isEmpty()) {
                            Text(
                                when {
                                    // Suppose a sector has 3 slots in total but none match the
                                    // search. The column then says the search found nothing, not
                                    // that the sector has no interventions.
                                    total > 0 -> "Aucun créneau pour cette recherche"
                                    else      -> "Aucune intervention"
                                },
                                color = Pro.discret,
                                fontSize = 12.sp,
                                modifier = Modifier.padding(4.dp),
                            )
                        }
                        // This loop sits outside the branches above, so it runs in every state,
                        // and an empty list adds nothing. Each card's handler captures its own
                        // slot.
                        liste.forEach { c -> CarteCreneau(c, onOuvrir = { onOuvrir(c) }) }
                    }
                }
            }
        }
    }
}
