/*
 * Renders the detail card for one journal event as a rounded, bordered column that scrolls
 * vertically when its content is taller than the space given. A colour tone derived from the
 * event's level styles the header badge and its label. The metadata row builds each text from
 * optional fields and skips the blank ones. The attachment section appears only when a thumbnail
 * can be decoded.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.DetailEvenement
import com.quaneza.telranex2.web.components.isoVersFr
import com.quaneza.telranex2.web.components.rememberImageBase64
import com.quaneza.telranex2.web.theme.Pro

/**
 * Fiche détaillée d'un événement : motif, niveau, dates, auteur d'enregistrement et
 * traitement, description et pièce jointe.
 */
@Composable
private fun FicheEvenement(d: DetailEvenement) {
    // The tone's soft colour fills the icon badge, its strong colour tints the icon, and the whole
    // tone goes to the level label.
    val ton = tonNiveau(d.niveau)
    // One shape object is shared by the clip and the border so that their corners match.
    val forme = RoundedCornerShape(12.dp)
    // Modifier order matters here: clipping before the background keeps the corners rounded, and
    // scrolling before the padding makes the padding scroll with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(forme)
            .background(Pro.surface)
            .border(1.dp, Pro.bordure, forme)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // En-tête : pastille, motif, étiquette de niveau.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(ton.doux),
                contentAlignment = Alignment.Center,
            ) {
                Icon(iconeMotif(d.motif), null, modifier = Modifier.size(20.dp), tint = ton.fort)
            }
            Spacer(Modifier.width(12.dp))
            // The weight gives the motive all the width left over, which pushes the level label to
            // the right edge. Any level of 3 or more shows no label, and a level of 0 or below
            // gets "Attention".
            Text(d.motif, color = Pro.texte, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Seuls les niveaux 1 et 2 portent une étiquette.
            if (d.niveau < 3) Etiquette(if (d.niveau == 1) "Alerte" else "Attention", ton)
        }
        Spacer(Modifier.height(12.dp))
        // Métadonnées : date/heure, consignation, traitement.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            // Blank parts are filtered out before joining, so " à " appears only when both the
            // converted date and the time are non-blank.
            Info(Icons.Outlined.Event, "Date", listOf(isoVersFr(d.date), d.heure).filter { it.isNotBlank() }.joinToString(" à "))
            // A blank author is shown as a dash rather than as an empty value.
            Info(Icons.Outlined.Person, "Enregistré par", d.enregistrePar.ifBlank { "—" })
            // The processing column is left out entirely when neither the processor nor the
            // processing date is set.
            if (d.traitePar.isNotBlank() || d.traiteLe.isNotBlank()) {
                // A blank date becomes an empty string that the next filter drops. If only
                // traitePar is set, the text is that name alone; if only traiteLe is set, it is
                // "le" followed by the converted date.
                val le = d.traiteLe.takeIf { it.isNotBlank() }?.let { "le ${isoVersFr(it)}" }.orEmpty()
                Info(Icons.Outlined.TaskAlt, "Traité", listOf(d.traitePar, le).filter { it.isNotBlank() }.joinToString(" "))
            }
        }
        Spacer(Modifier.height(14.dp))
        Text("Description", color = Pro.discret, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        DescriptionAvecJetons(d.description)
        // Pièce jointe : miniature décodée depuis le base64, affichée si présente.
        rememberImageBase64(d.miniaturePieceJointe)?.let { image ->
            Spacer(Modifier.height(14.dp))
            // This heading and its spacers sit inside the let block, so they are composed only
            // when a decoded image exists.
            Text("Pièce jointe", color = Pro.discret, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            // Fit keeps the image's aspect ratio within the 220 dp height limit. The clip and the
            // border use the same 8 dp radius.
            Image(
                bitmap = image,
                contentDescription = "Pièce jointe",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .heightIn(max = 220.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .border(1.dp, Pro.bordure, RoundedCornerShape(8.dp)),
            )
        }
    }
}
