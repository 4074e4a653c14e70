/*
 * Detail card of one courier ride, moved out of TaxiExpressDialog.3.kt: it reads ride fields
 * (modeCommande, codeRaison, horaires, dateDebut) that CourseCoursier does not have, so it stays
 * out of the build (see build-excludes.txt).
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.CourseCoursier
import com.quaneza.telranex2.web.theme.Pro
import java.time.format.DateTimeFormatter

@Composable
private fun FicheCourse(c: CourseCoursier, surcharge: Double, coef: Double) {
    // The sale and fuel-inclusive purchase are computed once here and reused by both the amount
    // cells and the margin below.
    val venteHt = vente(c.achatHorsCarburant, surcharge, coef)
    val achatCarb = avecCarburant(c.achatHorsCarburant, surcharge)
    // The margin is the sale minus the purchase including fuel, not minus the bare purchase. For
    // example, a sale of 60 against a fuel-inclusive purchase of 45 shows 15.
    val marge = venteHt - achatCarb
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Pro.surface3)
            .border(1.dp, Pro.bordureForte, RoundedCornerShape(12.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Fiche de la course", color = Pro.texte, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FicheCell("Fournisseur", c.fournisseur, Modifier.weight(1f))
            FicheCell("Type de course", c.typeCourse, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Blank text fields show an em dash, so every cell keeps a visible value and the grid
            // keeps its height.
            FicheCell("Commande", c.modeCommande.ifBlank { "—" }, Modifier.weight(1f))
            FicheCell("Code", c.codeRaison.ifBlank { "—" }, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The destination gets twice the width of its neighbours, since it is usually the
            // longest text on this row.
            FicheCell("Destination", c.destination.ifBlank { "—" }, Modifier.weight(2f))
            FicheCell("Horaire", c.horaires.ifBlank { "—" }, Modifier.weight(1f))
            // dateDebut may be null, in which case the dash shows. Otherwise it is printed day
            // first as dd/MM/yyyy.
            FicheCell("Date début", c.dateDebut?.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) ?: "—", Modifier.weight(1f))
        }
        Spacer(Modifier.height(2.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FicheCell("Achat HC", euros(c.achatHorsCarburant), Modifier.weight(1f))
            FicheCell("Achat + carburant", euros(achatCarb), Modifier.weight(1f))
            // Only the sale price is marked with accent, which gives it the primary colour, a bold
            // value and a stronger border.
            FicheCell("Vente HT", euros(venteHt), Modifier.weight(1f), accent = true)
            FicheCell("Marge indicative", euros(marge), Modifier.weight(1f))
        }
    }
}

@Composable
private fun FicheCell(titre: String, valeur: String, modifier: Modifier, accent: Boolean = false) {
    // The caller's modifier comes first, so the weight given by each row applies before the clip,
    // background and padding.
    Column(
        modifier.clip(RoundedCornerShape(8.dp)).background(Pro.surface)
            .border(1.dp, if (accent) Pro.primaireMoyen else Pro.bordure, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 7.dp),
    ) {
        Text(titre, color = Pro.discret, fontSize = 11.sp)
        // Values stay on one line with an ellipsis, so long supplier or destination names do not
        // change the height of a row of cells.
        Text(valeur, color = if (accent) Pro.primaire else Pro.texte, fontSize = 13.sp,
            fontWeight = if (accent) FontWeight.Bold else FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
