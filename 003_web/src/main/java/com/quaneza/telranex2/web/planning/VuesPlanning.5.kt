/*
 * Draws a scrollable, rounded planning frame with one header band per run of columns that share
 * the same first value, and a grid of slots underneath. The slots are drawn by chronoGrille, which
 * receives the columns, the slots, the current position and the open callback. The width of a
 * column comes from the measured width, and both the header and the grid use it.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.CreneauPlanning
import com.quaneza.telranex2.web.theme.Pro

/**
 * VueChronologie — les créneaux posés le long des colonnes données, dans un cadre
 * arrondi à défilement vertical. [onOuvrir] reçoit le créneau choisi.
 */
@Composable
fun VueChronologie(
    colonnes: List<Pair<String, String>>,
    creneaux: List<CreneauPlanning>,
    maintenant: Int?,
    onOuvrir: (CreneauPlanning) -> Unit,
) {
    val libelle = 130.dp
    val hauteurLigne = 46.dp
    Column(
        Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp)).background(Pro.surface)
            .border(1.dp, Pro.bordure, RoundedCornerShape(12.dp)).verticalScroll(rememberScrollState()).padding(12.dp),
    ) {
        // BoxWithConstraints exposes maxWidth, which gives the real available width for computing
        // the column widths.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            val nbCol = colonnes.size
            val width = maxWidth
            // The label column is taken off before dividing, so with 790dp and 6 columns each
            // column gets 110dp. The colonnes list must not be empty, or first() below throws.
            val colW = (width - libelle) / nbCol
            // When passe is true, the header and the grid are both drawn at half opacity.
            val passe = MainThemeIndex.aujourdhui().inclus(colonnes.first().second, colonnes.last().second)
            // Ligne d'en-tête : un mois par bande.
            androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth().alpha(if (passe) 0.5f else 1f)) {
                // This empty box has the label column's width, so the bands line up with the
                // columns to its right.
                Box(Modifier.width(libelle).height(30.dp))
                var i = 0
                while (i < nbCol) {
                    val moisInfo = colonnes[i].first
                    var j = i
                    // Extends j over consecutive columns with the same first value, so first
                    // values A, A, B give bands two and one columns wide.
                    while (j + 1 < nbCol && colonnes[j + 1].first == moisInfo) j++
                    val label = moisInfo.subSequence(5, 7).toString()
                    Box(Modifier.width(colW * (j - i + 1)).height(30.dp).border(1.dp, Pro.bordure, RoundedCornerShape(6.dp)), contentAlignment = Alignment.Center) {
                        Text(label, color = Pro.texte, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                    // Jumps past the run just drawn, so each column belongs to exactly one band.
                    i = j + 1
                }
            }
            // The grid gets the same label width and alpha rule as the header.
            Box(Modifier.alpha(if (passe) 0.5f else 1f).chronoGrille(libelle, colonnes, creneaux, hauteurLigne, maintenant, onOuvrir))
        }
    }
}
