/*
 * Builds the pieces of a courier-ride pricing dialog in Compose: a price table grouped by
 * destination, a detail card for one ride, and a titled parameter tile. The table and the card
 * both derive their prices from achatHorsCarburant through avecCarburant and vente, using the same
 * surcharge and coef from the caller, so the two views show matching figures. The table holds no
 * state of its own. The caller passes the chosen line id in choisie and gets clicks back through
 * onChoisir (single click) and onAjouter (double click). The detail card (FicheCourse) stands in
 * FicheCourse.kt. CubeParam lays out an icon header above a content slot and a trailing footer
 * slot.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.CourseCoursier
import com.quaneza.telranex2.web.theme.Pro
import java.time.format.DateTimeFormatter

// Tableau des tarifs : en-têtes de colonnes, messages d'erreur, de chargement ou d'absence
// de résultat, puis les courses regroupées par destination.
@Composable
internal fun TableauCourses(
    courses: List<CourseCoursier>, chargement: Boolean, erreur: String?,
    surcharge: Double, coef: Double,
    choisie: Long?, onChoisir: (CourseCoursier) -> Unit, onAjouter: (CourseCoursier) -> Unit,
    modifier: Modifier,
) {
    // The same shape feeds both clip and border, so the border follows the rounded corners that
    // clip the content.
    val f = RoundedCornerShape(10.dp)
    Column(modifier.clip(f).border(1.dp, Pro.bordureForte, f)) {
        // The weights sum to 1.0 (0.34 + 0.12 + 3 × 0.18). The data rows below repeat them one by
        // one to stay aligned with these headers, so changing a weight here means changing the
        // matching row cell too.
        val colonnes = listOf("Fournisseur" to 0.34f, "Type" to 0.12f, "Achat HC" to 0.18f,
            "Achat + carb." to 0.18f, "Vente HT" to 0.18f)
        // The header row sits outside the scrolling column, so it stays in view while the rides
        // scroll beneath it.
        Row(
            Modifier.fillMaxWidth().background(Pro.surface3).padding(horizontal = 10.dp, vertical = 8.dp),
        ) {
            // Columns at index 2 and above hold amounts and are right-aligned, matching the
            // TextAlign.End used on the price cells of each row.
            colonnes.forEachIndexed { i, (t, poids) ->
                Text(t, color = Pro.texte2, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    textAlign = if (i >= 2) TextAlign.End else TextAlign.Start,
                    modifier = Modifier.weight(poids))
            }
        }

        // Contenu défilant ; les courses regroupées par destination.
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            // Only one message shows, with error first, then loading, then empty. The grouping
            // below runs in every case, so any rides already in the list still render under an
            // error or loading message.
            when {
                erreur != null -> Text("Tarifs indisponibles : $erreur", color = Pro.rouge.fort, fontSize = 13.sp,
                    modifier = Modifier.padding(12.dp))
                chargement -> Text("Lecture des tarifs…", color = Pro.discret, fontSize = 13.sp,
                    modifier = Modifier.padding(12.dp))
                courses.isEmpty() -> Text("Aucune course pour cette recherche.", color = Pro.discret, fontSize = 13.sp,
                    modifier = Modifier.padding(12.dp))
            }
            // Destinations are trimmed before grouping, so "Lyon " and "Lyon" fall into one group.
            // groupBy keeps groups in the order each destination first appears.
            courses.groupBy { it.destination.trim() }.forEach { (destination, groupe) ->
                Row(
                    Modifier.fillMaxWidth().background(Pro.primaireDoux.copy(alpha = 0.55f))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.LocationOn, null, Modifier.size(15.dp), tint = Pro.primaire)
                    Spacer(Modifier.width(6.dp))
                    // A destination that is empty after trimming gets the "Sans destination" label
                    // instead of a blank heading.
                    Text(destination.ifEmpty { "Sans destination" }, color = Pro.primaire, fontSize = 13.sp,
                        fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(8.dp))
                    // Gives "1 course" for a single ride and "3 courses" for three.
                    Text("${groupe.size} course${if (groupe.size > 1) "s" else ""}", color = Pro.discret,
                        fontSize = 11.5.sp, modifier = Modifier.weight(1f))
                    // minOf throws on an empty collection, but groupBy never produces an empty
                    // group, so this always has at least one ride to compare.
                    val venteMin = groupe.minOf { vente(it.achatHorsCarburant, surcharge, coef) }
                    Text("à partir de ${euros(venteMin)}", color = Pro.texte2, fontSize = 11.5.sp)
                }
                // The index i restarts at 0 in each destination group, so striping restarts after
                // every heading and each group's first row is never striped.
                groupe.forEachIndexed { i, c ->
                    val idLigne = c.idLigne
                    Row(
                        Modifier.fillMaxWidth()
                            .background(when {
                                // The selected row's colour takes priority over striping. The
                                // explicit null check means no row is highlighted while nothing is
                                // chosen.
                                choisie != null && idLigne == choisie -> Pro.primaireDoux
                                i % 2 == 1 -> Pro.surface3.copy(alpha = 0.5f)
                                else -> Pro.surface
                            })
                            .pointerHoverIcon(PointerIcon.Hand)
                            // Simple clic : choisir ; double-clic : ajouter.
                            .combinedClickable(onClick = { onChoisir(c) }, onDoubleClick = { onAjouter(c) })
                            .padding(horizontal = 10.dp, vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Retrait aligné sur le texte de la destination (icône + espace).
                        Text(c.fournisseur, color = Pro.texte, fontSize = 12.5.sp, fontWeight = FontWeight.Medium,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(0.34f).padding(start = 21.dp))
                        Text(c.typeCourse, color = Pro.texte2, fontSize = 12.5.sp, modifier = Modifier.weight(0.12f))
                        Text(euros(c.achatHorsCarburant), color = Pro.texte2, fontSize = 12.5.sp,
                            textAlign = TextAlign.End, modifier = Modifier.weight(0.18f))
                        // The middle amount shows the purchase with fuel surcharge, while the last
                        // column applies both surcharge and coef. This is the same pair of calls
                        // FicheCourse makes, so the table and the card agree.
                        Text(euros(avecCarburant(c.achatHorsCarburant, surcharge)), color = Pro.texte2, fontSize = 12.5.sp,
                            textAlign = TextAlign.End, modifier = Modifier.weight(0.18f))
                        Text(euros(vente(c.achatHorsCarburant, surcharge, coef)), color = Pro.primaire, fontSize = 13.sp,
                            fontWeight = FontWeight.Bold, textAlign = TextAlign.End,
                            modifier = Modifier.weight(0.18f))
                    }
                }
            }
        }
    }
}

/**
 * Renders a rounded tile with an icon-and-title header, then a row where contenu fills the
 * remaining width and pied sits at its right end. Because contenu is the last parameter, callers
 * pass it as the trailing lambda and name pied explicitly. The lower row uses weight(1f) inside
 * the column, so it takes whatever height the caller's modifier leaves after the header.
 */
@Composable
private fun CubeParam(
    icone: ImageVector,
    titre: String,
    modifier: Modifier,
    pied: @Composable () -> Unit,
    contenu: @Composable () -> Unit,
) {
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Pro.surface3)
            .border(1.dp, Pro.bordure, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
            Box(
                Modifier.size(28.dp).clip(RoundedCornerShape(8.dp)).background(Pro.primaireDoux),
                contentAlignment = Alignment.Center,
            ) { Icon(icone, null, Modifier.size(15.dp), tint = Pro.primaire) }
            Text(titre, color = Pro.texte, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        // Le champ occupe la largeur restante ; le pied se cale à droite.
        Row(Modifier.fillMaxWidth().weight(1f), verticalAlignment = Alignment.CenterVertically) {
            // contenu is wrapped in a weighted Box so it takes the leftover width whatever its own
            // size, leaving pied at its natural width.
            Box(Modifier.weight(1f)) { contenu() }
            pied()
        }
    }
}
