/*
 * Draws one planning slot as a clickable card: a thin colored strip on the left and a column of
 * details on the right. The column shows the title split into header and client, the time range
 * with an optional label and a measuring icon, the filtered description lines, then the
 * technicians or a warning, and finally the site. The palette t is computed once per card, and its
 * fond, bande and texte colors tint the background, the strip, the separator and the icons. The
 * card keeps no state of its own, and a click anywhere on it calls onOuvrir.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Engineering
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Straighten
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.CreneauPlanning
import com.quaneza.telranex2.web.theme.Pro

/**
 * ENCRE is the dark color for the client, the times, the description values and the site.
 * GRIS_CARTE greys the Unité/Appareil labels and the icon shown when no technician is assigned.
 */
private val ENCRE = Color(0xFF1F2933)
private val GRIS_CARTE = Color(0xFF607080)

@Composable
fun CarteCreneau(c: CreneauPlanning, onOuvrir: () -> Unit) {
    val t = teinte(c); val forme = RoundedCornerShape(10.dp)
    // height(IntrinsicSize.Min) sizes the row to its content, so the strip's fillMaxHeight
    // stretches exactly to the column's height. clip comes before background and clickable so that
    // both the fill and the click ripple stay inside the rounded corners.
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min).clip(forme).background(t.fond)
        .pointerHoverIcon(PointerIcon.Hand).clickable(onClick = onOuvrir)) {
        // Bande colorée verticale
        Box(Modifier.width(5.dp).fillMaxHeight().background(t.bande))
        Column(Modifier.weight(1f).padding(10.dp)) {

            // ── Titre structuré : « <en-tête> / <client> » ──────────
            val parts = c.titre.split(" / ", limit = 2)
            // With limit 2 only the first " / " splits: "A / B / C" gives header "A" and client "B
            // / C". A title without " / " gives an empty header, so no header line is drawn and
            // the whole title becomes the client.
            val entete = if (parts.size == 2) parts[0].trim() else ""
            val client = if (parts.size == 2) parts[1].trim() else c.titre
            if (entete.isNotEmpty()) {
                // Un « N° » final sans numéro devient « N° — »
                val entetePro = entete.replace(Regex("N°\\s*$"), "N° —")
                Text(entetePro, color = t.texte, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
            }
            // Le client domine : nom du client (laissé tel que stocké)
            Text(client, color = ENCRE, fontSize = 13.5.sp, fontWeight = FontWeight.Bold,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(6.dp))

            // ── Les 4 infos importantes : horaire, prise de cote, lieu, techniciens ──
            // Horaire + moment + indicateur de prise de cote sur une ligne
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Schedule, null, Modifier.size(14.dp), tint = t.texte)
                Spacer(Modifier.width(4.dp))
                Text("${c.heureDebut} – ${c.heureFin}", color = ENCRE, fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(6.dp))
                // The pill is drawn only when moment(c) returns a non-empty text. The clip and the
                // background are applied before the padding, so the padding lies inside the pill.
                moment(c).takeIf { it.isNotEmpty() }?.let {
                    Text(it, color = t.texte, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clip(RoundedCornerShape(6.dp))
                            .background(Color.White.copy(0.7f)).padding(horizontal = 6.dp, vertical = 1.dp))
                }
                // The weighted spacer takes the leftover width, which pushes the measuring icon to
                // the right edge of the row.
                Spacer(Modifier.weight(1f))
                if (c.priseDeCote) {
                    Icon(Icons.Outlined.Straighten, "Prise de cote", Modifier.size(15.dp), tint = t.texte)
                }
            }

            // ── Descriptif lisible : une ligne par élément, labels repliés sur la ligne ──
            val lignes = c.descriptif.lines().map { it.trim() }
                // Les lignes sans contenu (vides, ou « Unité : » / « Appareil : » vides) sont ignorées
                .filter { it.isNotEmpty() && !it.matches(Regex("^(Unité|Appareil)\\s*:\\s*$")) }
            // Filter example: "Unité : \n\nAppareil : chaudière" keeps only "Appareil :
            // chaudière". The separator and its spacers appear only when at least one line
            // survives the filter.
            if (lignes.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(t.bande.copy(0.35f)))
                Spacer(Modifier.height(6.dp))
                lignes.forEach { l ->
                    // « Unité : xxx » / « Appareil : xxx » → label gris + valeur
                    val lab = Regex("^(Unité|Appareil)\\s*:\\s*(.*)$").find(l)
                    val ligne = buildAnnotatedString {
                        if (lab != null) {
                            // The label is rebuilt with a single " : ", so "Unité:12" is displayed
                            // as "Unité : 12".
                            withStyle(SpanStyle(color = GRIS_CARTE)) { append("${lab.groupValues[1]} : ") }
                            append(lab.groupValues[2])
                        } else append(l)
                    }
                    Text(ligne, color = ENCRE, fontSize = 12.sp, lineHeight = 16.sp)
                }
            }

            Spacer(Modifier.height(8.dp))
            // ── Techniciens ──────────
            if (c.techniciens.isEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Engineering, null, Modifier.size(14.dp), tint = GRIS_CARTE)
                    Spacer(Modifier.width(4.dp))
                    Text("Aucun technicien affecté", color = Pro.rouge.fort, fontSize = 11.5.sp)
                }
            } else {
                // FlowRow wraps the technician chips onto further lines with 4dp gaps in both
                // directions. Its scope is passed as this so that carteTechniciens can emit its
                // chips into it.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)) { carteTechniciens(c, t, this) }
            }

            // ── Lieu du chantier ────────────────
            if (c.lieu.isNotEmpty()) {
                // The spacer and the site row exist only when lieu is non-empty. The site is cut
                // to one ellipsized line, so a long address never makes the card taller.
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Place, null, Modifier.size(14.dp), tint = t.texte)
                    Spacer(Modifier.width(4.dp))
                    Text(c.lieu, color = ENCRE, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
