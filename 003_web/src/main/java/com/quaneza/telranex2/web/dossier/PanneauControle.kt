/*
 * Builds a read-only dossier check panel in Compose from one ControleDossier. The extension
 * completude gives the overall completion ratio, which Anneau draws as an animated ring.
 * PanneauControle also collects the missing points into a to-do list and shows a revision
 * switcher. Each section is then drawn as a card by Groupe, which lays out its items with Point,
 * or by GroupeAbsent when there is nothing to check. The panel keeps no state of its own apart
 * from scrolling and animations. The revision arrows only call the supplied callbacks, so the
 * caller must pass in a new controle for the display to change.
 */
package com.quaneza.telranex2.web.dossier

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Handshake
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaneza.telranex2.model.ControleDossier
import com.quaneza.telranex2.model.EtatControle
import com.quaneza.telranex2.model.PointControle
import com.quaneza.telranex2.web.components.Pastille
import com.quaneza.telranex2.web.theme.Pro
import com.quaneza.telranex2.web.theme.VColors

// --- Contrôle de complétude du dossier ---------------------------------------

fun ControleDossier.completude(): Float {
    // Counts required points across all four lists, including elementsAnnexes, and ignores
    // NON_REQUIS. For example, 3 OK, 1 MANQUANT and 2 NON_REQUIS give req of size 4 and a result
    // of 3/4 = 0.75. If every point is NON_REQUIS or there are no points, the result is 0f, not
    // 1f.
    val req = (demandeInfos + bilan + attachement + elementsAnnexes).filter { it.etat != EtatControle.NON_REQUIS }
    return if (req.isEmpty()) 0f else req.count { it.etat == EtatControle.OK }.toFloat() / req.size
}

@Composable
fun PanneauControle(
    controle: ControleDossier,
    onRevisionPrecedente: () -> Unit,
    onRevisionSuivante: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // elementsAnnexes is left out here, so missing annex points lower completude but never appear
    // in the to-do list.
    val sections = listOf("DI" to controle.demandeInfos, "bilan" to controle.bilan, "attachement" to controle.attachement)
    // Libellés présents dans plusieurs sections : on précise la section entre parenthèses
    val libelleCnt = sections.flatMap { (_, pts) -> pts.map { it.libelle.trim().lowercase() }.distinct() }
        .groupingBy { it }.eachCount().filter { it.value > 1 }.keys
    // Labels are compared after trim and lowercase, but the original text is displayed. The
    // distinct() call per section means a label repeated inside one section gets no suffix. For
    // example, "Photos" missing in bilan and "photos " present in DI becomes "Photos (bilan)".
    val aFaire = sections.flatMap { (cat, pts) ->
        pts.filter { it.etat == EtatControle.MANQUANT }.map {
            if (it.libelle.trim().lowercase() in libelleCnt) "${it.libelle} ($cat)" else it.libelle
        }
    }
    // The combined list is used only to test emptiness, so the empty-dossier message can take
    // priority over the "complete" message.
    val vide = controle.demandeInfos + controle.bilan + controle.attachement + controle.elementsAnnexes
    Column(modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Anneau(controle.completude())
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                Text("Contrôle dossier", color = VColors.encre, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(
                    when {
                        // Order matters: with no points at all, aFaire is also empty, so checking
                        // vide first avoids congratulating an empty dossier.
                        vide.isEmpty() -> "Aucun point de contrôle disponible"
                        aFaire.isEmpty() -> "Tout est complet, bravo !"
                        else -> "${aFaire.size} point(s) à compléter"
                    },
                    color = when {
                        vide.isEmpty() -> VColors.encreDouce
                        aFaire.isEmpty() -> VColors.vert
                        else -> VColors.orangeTitre
                    },
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    Modifier.clip(CircleShape).background(VColors.fond).border(1.dp, VColors.bordure, CircleShape).padding(2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The back arrow is enabled only above revision 0, and the forward arrow only
                    // below revisionMax. With revision equal to revisionMax equal to 0, both are
                    // disabled.
                    Fleche(Icons.Filled.ChevronLeft, controle.revision > 0, onRevisionPrecedente)
                    // When aucunBilan is set, the label ignores revision entirely.
                    Text(
                        if (controle.aucunBilan) "Aucun bilan" else "Bilan R${controle.revision}",
                        Modifier.padding(horizontal = 8.dp),
                        fontWeight = FontWeight.Bold,
                    )
                    Fleche(Icons.Filled.ChevronRight, controle.revision < controle.revisionMax, onRevisionSuivante)
                }
            }
        }
        // Shown only when at least one DI, bilan or attachement point is MANQUANT.
        if (aFaire.isNotEmpty()) {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(VColors.rougeClair)
                    .border(1.dp, Pro.rouge.bordure, RoundedCornerShape(12.dp)).padding(12.dp),
            ) {
                Text("À faire", color = VColors.rouge, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                aFaire.forEach { libelle ->
                    Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.ErrorOutline, null, Modifier.size(16.dp), tint = VColors.rouge)
                        Spacer(Modifier.width(6.dp))
                        Text(libelle, color = VColors.rouge, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
        // Groupe draws nothing for an empty list, so an empty demande d'infos or annex section
        // disappears silently instead of showing a GroupeAbsent card.
        Groupe("Demande d'infos", Icons.Outlined.Description, VColors.bleu, controle.demandeInfos)
        // Bilan / Attachement : absents tant que le dossier n'a pas de document —
        // on le dit plutôt que d'afficher 0/0.
        if (controle.aucunBilan) {
            GroupeAbsent("Bilan d'intervention", Icons.Outlined.FactCheck, "Pas encore de bilan : rien à vérifier pour l'instant")
        } else {
            Groupe("Bilan d'intervention", Icons.Outlined.FactCheck, VColors.vert, controle.bilan)
        }
        // Attachement uses list emptiness to choose its placeholder, whereas bilan relies on the
        // aucunBilan flag.
        if (controle.attachement.isEmpty()) {
            GroupeAbsent("Attachement", Icons.Outlined.Handshake, "Pas encore d'attachement : rien à vérifier pour l'instant")
        } else {
            Groupe("Attachement", Icons.Outlined.Handshake, VColors.cyan, controle.attachement)
        }
        // couleurOk here tints both the OK icons and the completed count.
        Groupe("Éléments annexes", Icons.Outlined.FolderOpen, VColors.violet, controle.elementsAnnexes, couleurOk = VColors.bleuControle)
    }
}

/** Groupe absent : icône grisée + explication, à la place d'un 0/0. */
@Composable
private fun GroupeAbsent(titre: String, icone: ImageVector, texte: String) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(VColors.panneau)
            .border(1.dp, VColors.bordure, RoundedCornerShape(12.dp)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The gray pastille replaces the section accent to mark that there is nothing to check.
        Pastille(icone, VColors.gris, 30.dp)
        Spacer(Modifier.width(10.dp))
        Column {
            Text(titre, fontWeight = FontWeight.Bold)
            Text(texte, color = VColors.encreDouce, fontSize = 13.sp)
        }
    }
}

/** Anneau de complétude animé ; vert seulement quand tout est complet. */
@Composable
private fun Anneau(valeur: Float) {
    // The arc and the percentage follow the animated value over 900 ms, but the color follows the
    // target value at once. So during an animation toward 1f, the ring is already green.
    val anime by animateFloatAsState(valeur, tween(900))
    // Thresholds: exactly 1f gives vertControle, 0.75 up to just below 1 gives bleu, and anything
    // lower gives orange. For example, 0.75 gives bleu.
    val couleur = when {
        valeur >= 1f -> VColors.vertControle
        valeur >= 0.75f -> VColors.bleu
        else -> VColors.orange
    }
    Box(Modifier.size(92.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // The arcs are inset by half the stroke so that the stroke stays inside the canvas. A
            // 92 dp box with a 10 dp stroke gives an 82 dp arc box offset by 5 dp.
            val stroke = 10.dp.toPx()
            drawArc(
                VColors.bordureClaire, 0f, 360f, false,
                topLeft = Offset(stroke / 2, stroke / 2),
                size = Size(size.width - stroke, size.height - stroke),
                style = Stroke(stroke),
            )
            // The arc starts at -90 degrees (twelve o'clock) and sweeps clockwise by 360 times the
            // animated fraction, over the full gray track drawn first.
            drawArc(
                couleur, -90f, 360f * anime, false,
                topLeft = Offset(stroke / 2, stroke / 2),
                size = Size(size.width - stroke, size.height - stroke),
                style = Stroke(stroke, cap = StrokeCap.Round),
            )
        }
        // toInt truncates, so 0.999 shows "99 %" and only a full 1f shows "100 %".
        Text("${(anime * 100).toInt()} %", color = couleur, fontSize = 20.sp, fontWeight = FontWeight.Black)
    }
}

@Composable
private fun Fleche(
    icone: ImageVector,
    actif: Boolean,
    onClick: () -> Unit,
) {
    // When inactive, the button has a transparent background, its clickable modifier is disabled
    // and the icon takes the border color, so it reads as greyed out.
    Box(
        Modifier.size(28.dp).clip(CircleShape).background(if (actif) VColors.panneau else Color.Transparent)
            .clickable(enabled = actif, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icone, null, tint = if (actif) VColors.encre else VColors.bordure)
    }
}

@Composable
private fun Groupe(
    titre: String,
    icone: ImageVector,
    accent: Color,
    points: List<PointControle>,
    couleurOk: Color = VColors.vertControle,
) {
    // An empty list returns before anything is drawn, so no card, count or bar appears.
    if (points.isEmpty()) return
    // NON_REQUIS points are left out of the count and the bar, but they are still listed below
    // with their own icon.
    val requis = points.filter { it.etat != EtatControle.NON_REQUIS }
    val ok = requis.count { it.etat == EtatControle.OK }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(VColors.panneau)
            .border(1.dp, accent.copy(alpha = 0.4f), RoundedCornerShape(12.dp)).padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Pastille(icone, accent, 30.dp)
            Spacer(Modifier.width(10.dp))
            Text(titre, Modifier.weight(1f), fontWeight = FontWeight.Bold)
            Text(
                "$ok / ${requis.size}",
                color = if (ok != requis.size) VColors.orangeTitre else if (couleurOk == VColors.vertControle) VColors.vert else couleurOk,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // With no required points the bar is full (1f), unlike completude, which returns 0f in the
        // same case.
        val part = if (requis.isEmpty()) 1f else ok.toFloat() / requis.size
        val animePart by animateFloatAsState(part, tween(700))
        Box(Modifier.padding(vertical = 10.dp).fillMaxWidth().height(6.dp).clip(CircleShape).background(VColors.bordureClaire)) {
            Box(Modifier.fillMaxWidth(animePart).fillMaxHeight().clip(CircleShape).background(accent))
        }
        // Deux colonnes
        points.chunked(2).forEach { paire ->
            Row(verticalAlignment = Alignment.Top) {
                // chunked(2) makes two-column rows. An odd last item gets a weighted Spacer so it
                // keeps half the width: for example, 5 points give rows of 2, 2 and 1.
                paire.forEach { Point(it, Modifier.weight(1f), couleurOk = couleurOk) }
                if (paire.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun Point(
    p: PointControle,
    modifier: Modifier = Modifier,
    couleurOk: Color = VColors.vertControle,
) {
    // The when covers all three EtatControle states, so a new state would require a new branch
    // here.
    val (icone, couleur) = when (p.etat) {
        EtatControle.OK -> Icons.Filled.CheckCircle to couleurOk
        // Manquant : icône rouge, libellé en gras
        EtatControle.MANQUANT -> Icons.Filled.ErrorOutline to VColors.rougeVif
        EtatControle.NON_REQUIS -> Icons.Filled.RemoveCircleOutline to VColors.bleuControle
    }
    Row(modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icone, null, Modifier.size(17.dp), tint = couleur)
        Spacer(Modifier.width(6.dp))
        // maxLines = 1 limits a long label to one line. The bold weight for MANQUANT matches the
        // red icon chosen above.
        Text(
            p.libelle,
            color = if (p.etat == EtatControle.NON_REQUIS) VColors.encreDouce else VColors.encre,
            fontSize = 13.sp,
            fontWeight = if (p.etat == EtatControle.MANQUANT) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
        )
    }
}
