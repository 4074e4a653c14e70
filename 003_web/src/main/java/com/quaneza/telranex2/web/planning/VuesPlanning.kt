/*
 * Renders a segmented toggle for picking a planning display mode, with one pill per ModePlanning
 * entry and the entry equal to mode highlighted. No selection state is kept here: a click only
 * reports the entry through onChoix, so the caller must store it and pass it back as mode for the
 * highlight to move.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.theme.Pro
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.unit.Dp
import com.quaneza.telranex2.model.CreneauPlanning
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import com.quaneza.expexpress.data.dateIsoDepuisJours
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Engineering
import androidx.compose.material.icons.outlined.Warning

/**
 * Values count minutes since midnight: 7 × 60 = 420 here, and 19 × 60 = 1140 below.
 */
private const val OUVERTURE = 420   // 07h00
private const val FERMETURE = 1140  // 19h00

@Composable
fun ChoixMode(mode: ModePlanning, onChoix: (ModePlanning) -> Unit) {
    Row(
        Modifier
            .clip(RoundedCornerShape(10.dp)).background(Pro.surface3).padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Declaration order of the enum sets the left-to-right order of the pills, and every new
        // constant gets a pill automatically.
        ModePlanning.entries.forEach { m ->
            val actif = m == mode
            // Clip comes before background so the highlight has rounded corners, and clickable
            // comes before padding so the padded area also responds to clicks.
            Row(
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (actif) Pro.primaire else Color.Transparent)
                    .pointerHoverIcon(PointerIcon.Hand)
                    .clickable { onChoix(m) }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The content description is null because the label beside the icon already names
                // the mode.
                Icon(m.icone, null, Modifier.size(15.dp), tint = if (actif) Color.White else Pro.texte2)
                Spacer(Modifier.width(5.dp))
                Text(
                    m.libelle,
                    color = if (actif) Color.White else Pro.texte2,
                    fontSize = 12.5.sp,
                    fontWeight = if (actif) FontWeight.Bold else FontWeight.Medium,
                )
            }
        }
    }
}

/*
 * Lays out planning slots on a 7h–19h day: times are parsed and clamped to that window, titles
 * split on " / " into header and client, and slots packed into non-overlapping lanes. Lane packing
 * and the hour ruler share the same 420–1140 minute scale.
 */
// Parses "HH:MM" into minutes since midnight, or null if malformed.
private fun minutes(h: String): Int? {
    val p = h.split(":"); if (p.size != 2) return null
    val a = p[0].toIntOrNull() ?: return null; val b = p[1].toIntOrNull() ?: return null
    return a * 60 + b
}

/**
 * A missing or malformed start falls back to 7h, and an early time such as "06:30" is clamped up
 * to 420.
 */
private val CreneauPlanning.debutMin: Int get() = (minutes(heureDebut) ?: 7 * 60).coerceIn(7 * 60, 19 * 60)
/**
 * The end is clamped no earlier than the start, so a slot never has negative length.
 */
private val CreneauPlanning.finMin: Int get() = (minutes(heureFin) ?: 19 * 60).coerceIn(debutMin, 19 * 60)

fun CreneauPlanning.client(): String {
    val r = titre.split(" / ", limit = 2)
    return if (r.size == 2) r[1].trim() else titre
}

private fun CreneauPlanning.entete(): String {
    val r = titre.split(" / ", limit = 2)
    return if (r.size == 2) r[0].trim() else ""
}

private fun CreneauPlanning.nature(): String {
    val lignes = descriptif.lines().map { it.trim() }
    // Takes the last non-blank line that isn't an "Unité:" or "Appareil:" label, or an empty
    // string if there is none.
    return lignes.lastOrNull { it.isNotEmpty() && Regex("^(Unité|Appareil)\\s*:", RegexOption.IGNORE_CASE).containsMatchIn(it).not() } ?: ""
}

// Puts each slot in the first lane that is free at its start; returns the lanes and their count.
internal fun couloirs(liste: List<CreneauPlanning>): Pair<Map<Long, Int>, Int> {
    val fins = mutableListOf<Int>(); val res = mutableMapOf<Long, Int>()
    for (c in liste.sortedWith(compareBy({ it.debutMin }, { it.finMin }))) {
        // Slots are sorted by start, so a lane is reused once its last end is at or before this
        // start; touching slots share a lane.
        var n = fins.indexOfFirst { it <= c.debutMin }
        // The 0 placeholder is overwritten on the next line.
        if (n < 0) { n = fins.size; fins.add(0) }
        fins[n] = c.finMin; res[c.id] = n
    }
    // The count is at least 1, so an empty list still gets one lane.
    return res to fins.size.coerceAtLeast(1)
}

// Hour ruler from 7h to 19h, labelling odd hours.
@Composable
private fun Reglette(largeur: Dp) {
    Box(Modifier.width(largeur).height(18.dp)) {
        (7..19).forEach { h ->
            val x = largeur * ((h * 60 - 420) / 720f)
            // The label is shifted 8dp left to sit near its tick, but never past the left edge.
            if (h % 2 == 1) Text(h.toString() + "h", modifier = Modifier.offset(x = (x - 8.dp).coerceAtLeast(0.dp)), color = Pro.discret, fontSize = 10.5.sp)
        }
    }
}

/*
 * Draws a fixed-size timeline background by turning minutes since midnight into horizontal offsets
 * proportional to the given width. Every child box starts at the top-left of one outer box and is
 * moved there by its offset, so the children overlap rather than flow.
 */
// Draws the background frise of the planning: the shaded band, the hour separators and the
// marker for the current time. Minutes are counted from 7:00 over a 720-minute day.
@Composable
private fun FondFrise(largeur: Dp, hauteur: Dp, maintenant: Int?) {
    val totalMin = 720f
    Box(modifier = Modifier.width(largeur).height(hauteur)) {
        // The shaded band starts 300 minutes after 7:00 and lasts 90 minutes, so it covers 12:00
        // to 13:30. On a 720 dp width it sits at x = 300 dp and is 90 dp wide.
        Box(
            modifier = Modifier
                .offset(x = largeur * (300 / totalMin))
                .width(largeur * (90f / totalMin))
                .fillMaxHeight()
                .background(Pro.surface3.copy(alpha = 0.60f))
        )
        // For h = 8 the offset is (480-420)/720 = 1/12 of the width. The edges, 7:00 and 19:00,
        // get no line.
        for (h in 8..18) {
            Box(
                modifier = Modifier
                    .offset(x = largeur * (((h * 60) - 420) / totalMin))
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(Pro.bordure.copy(alpha = 0.6f))
            )
        }
        // The marker shows only for 07:00 to 19:00 (420 to 1140 minutes since midnight), and null
        // hides it. For example, 600 places it at a quarter of the width.
        if (maintenant != null && maintenant in 420..1140) {
            Box(
                modifier = Modifier
                    .offset(x = largeur * ((maintenant - 420) / totalMin))
                    .width(2.dp)
                    .fillMaxHeight()
                    .background(Pro.rouge.fort)
            )
        }
    }
}

/*
 * Renders one planning slot on a day timeline from 7 h to 19 h. The slot's start minute sets its
 * horizontal position and the given lane index sets its vertical one. Position and width are
 * fractions of the available width, and each bar leaves 3 dp free at the top and bottom of its
 * lane.
 */
// Draws one planning slot as a positioned, clickable bar with its text, times and place.
@Composable
private fun BlocFrise(
    c: CreneauPlanning, largeur: Dp, ligne: Int, hauteurLigne: Dp,
    texte: String, onOuvrir: () -> Unit,
) {
    // Timeline span in minutes; dividing by this Float keeps the fractions below from being
    // truncated.
    val total = 720f // 7 h -> 19 h

    // Gives both the bar's fill colour and its stripe colour.
    val tp = teinte(c)
    // Start is counted from 420 min (7 h); e.g. 9:00 = 540 gives 120/720, so the bar starts a
    // sixth of the way across.
    val x = largeur * ((c.debutMin - 420) / total)
    // Duration on the same scale, minus a 3 dp gap; a 9:00–10:30 slot spans an eighth of the
    // width, and very short slots stay at least 24 dp wide.
    val w = (largeur * ((c.finMin - c.debutMin) / total) - 3.dp).coerceAtLeast(24.dp)

    // Un seul élément cliquable : le bloc entier. Le pointerIcon en donne le signal.
    Row(
        modifier = Modifier
            .offset(x, hauteurLigne * ligne + 3.dp)
            .width(w)
            .height(hauteurLigne - 6.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(tp.fond)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(onClick = onOuvrir),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .width(4.dp)
                .fillMaxHeight()
                .background(tp.bande),
        )
        Column(Modifier.padding(horizontal = 6.dp)) {
            // Caller's label, cut to one line with an ellipsis on narrow bars.
            Text(
                texte,
                fontSize = 12.sp,
                color = ENCRE,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Second line gives the time range and place in smaller grey text.
            Text(
                "${c.heureDebut}–${c.heureFin} · ${c.lieu}",
                fontSize = 10.5.sp,
                color = GRIS_CARTE,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/*
 * Draws a rounded summary chip for the planning screens: a bold value in the given colour, then a
 * smaller label in the theme's texte2 colour, on a faint tint of that colour.
 */
// Pastille teintée : valeur mise en avant suivie de son libellé
@Composable
private fun Resume(valeur: String, libelle: String, couleur: Color) {
    // Clipping comes before background so the tint stays inside the rounded corners. copy(.10f)
    // keeps the colour at 10% alpha, and padding applied after background falls inside the tinted
    // area.
    Row(Modifier.clip(RoundedCornerShape(10.dp)).background(couleur.copy(.10f))
        .padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Drawn at full opacity in the same colour, so it stands out against the 10% tint.
        Text(valeur, color = couleur, fontSize = 18.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.width(6.dp)); Text(libelle, color = Pro.texte2, fontSize = 12.sp)
    }
}

/*
 * Renders one planning slot as a compact Compose card: a colour strip, then two single-line texts.
 * The colours come from teinte, and a tap anywhere on the card calls onOuvrir.
 */
// Draws one planning slot as a clickable card with a colour band, its client, time,
// location, sector and technicians.
@Composable
fun PuceCreneau(
    c: CreneauPlanning,
    avecSecteur: Boolean = false,
    modifier: Modifier = Modifier,
    onOuvrir: () -> Unit,
) {
    // teinte is evaluated once per composition. Its fond colour fills the card and its bande
    // colour fills the left strip.
    val t = teinte(c)
    // clip comes before background and clickable, so the fill and the click ripple stay inside the
    // rounded corners.
    Row(
        modifier = modifier.clip(RoundedCornerShape(8.dp)).background(t.fond)
            .pointerHoverIcon(PointerIcon.Hand).clickable(onClick = onOuvrir),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The strip has a fixed 38dp height, so it does not stretch with the text column.
        Box(Modifier.width(4.dp).height(38.dp).background(t.bande))
        Column(Modifier.padding(horizontal = 7.dp, vertical = 3.dp)) {
            Text(
                c.client(), color = ENCRE, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Null entries are dropped, so a blank lieu leaves no empty separator. The technician
            // suffix is appended after the join; the time is always present, so the suffix never
            // starts the line. For example, 08:00, 09:30, lieu "Lyon" and two technicians give
            // "08:00–09:30 · Lyon · 2 tech.".
            val infos = listOfNotNull(
                "${c.heureDebut}–${c.heureFin}",
                c.lieu.takeIf { it.isNotBlank() },
                // Secteur SEULEMENT si avecSecteur.
                libelleSecteur(c.imputation).takeIf { avecSecteur && it.isNotBlank() },
            ).joinToString(" · ") +
                if (c.techniciens.isNotEmpty()) " · ${c.techniciens.size} tech." else ""
            // maxLines = 1 with an ellipsis keeps every card the same height, even with long
            // details.
            Text(
                infos, color = GRIS_CARTE, fontSize = 10.5.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/*
 * Draws a week planning grid: a header with one clickable column per day, then a vertically
 * scrollable body with one row per sector showing that day's slots for the sector. Each day cell
 * takes its slots from parJour, keeps those whose sector key matches the row and that pass filtre,
 * and shows them sorted by start time. Clicking a day header calls onJour with that day, and
 * clicking a slot calls onOuvrir with it. Header and body line up because both use the same label
 * width and give every day column an equal weight.
 */
/**
 * Days are Long values compared by equality with aujourdhui, which marks the current day in both
 * the header and the body cells.
 */
@Composable
fun VueSemaine(
    colonnes: List<Pair<String, String>>,
    jours: List<Long>,
    parJour: Map<Long, List<CreneauPlanning>>,
    filtre: (CreneauPlanning) -> Boolean,
    aujourdhui: Long,
    onJour: (Long) -> Unit,
    onOuvrir: (CreneauPlanning) -> Unit,
) {
    // Used by both the header spacer and each row's label box, so the day columns in the header
    // start where the body's day columns start.
    val libelle = 120.dp
    Column(Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp)).background(Pro.surface)
        .border(1.dp, Pro.bordure, RoundedCornerShape(12.dp))) {
        // en-tête des jours : un clic sur un jour appelle onJour
        Row(Modifier.fillMaxWidth().background(Pro.surface3.copy(alpha = .6f)).padding(vertical = 8.dp)) {
            Spacer(Modifier.width(libelle))
            jours.forEach { j ->
                val iso = dateIsoDepuisJours(j).split('-')
                // The current day gets the primary color on its name and a filled badge on its
                // number.
                val estAujourdhui = j == aujourdhui
                Column(
                    Modifier.weight(1f).pointerHoverIcon(PointerIcon.Hand).clickable { onJour(j) },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Keeps only the first word of dateLongue and capitalises its first character.
                    Text(dateLongue(j).substringBefore(' ').let { it.replaceFirstChar { c -> c.uppercase() } },
                        color = if (estAujourdhui) Pro.primaire else Pro.texte2, fontSize = 12.sp)
                    // Shows dash-separated parts 2 and 1 of the day's date string, so a
                    // year-month-day string comes out as day/month.
                    Text("${iso[2]}/${iso[1]}",
                        Modifier.clip(RoundedCornerShape(8.dp))
                            .background(if (estAujourdhui) Pro.primaire else Color.Transparent)
                            .padding(horizontal = 8.dp, vertical = 1.dp),
                        color = if (estAujourdhui) Color.White else Pro.texte,
                        fontSize = 15.sp, fontWeight = FontWeight.Black)
                    // The count covers every slot of the day, whatever the sector or filtre: 3
                    // slots give "3 créneaux", 1 gives "1 créneau", 0 gives "0 créneau". A day
                    // missing from parJour shows "…" instead.
                    Text(parJour[j]?.size?.let { "$it créneau${if (it > 1) "x" else ""}" } ?: "…",
                        color = Pro.discret, fontSize = 10.5.sp)
                }
            }
        }
        // une rangée par secteur ; la colonne du jour courant est surlignée
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // Rows follow the order of colonnes. A slot whose sector key matches no entry appears
            // in no row.
            for ((cle, nom) in colonnes) {
                // The divider comes before every row, including the first, so it also separates
                // the header from the body.
                Box(Modifier.fillMaxWidth().height(1.dp).background(Pro.bordure))
                // With IntrinsicSize.Min, every cell's fillMaxHeight stretches to the tallest cell
                // in the row, so the current-day highlight fills the whole row.
                Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
                    Box(Modifier.width(libelle).fillMaxHeight().padding(10.dp), contentAlignment = Alignment.CenterStart) {
                        Text(nom, color = Pro.texte, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                    jours.forEach { j ->
                        val liste = (parJour[j] ?: emptyList())
                            .filter { cleSecteur(it.imputation) == cle && filtre(it) }
                            .sortedBy { it.heureDebut }
                        Column(
                            Modifier.weight(1f).fillMaxHeight()
                                .background(if (j == aujourdhui) Pro.primaireDoux.copy(alpha = 0.3f) else Color.Transparent)
                                .padding(4.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            liste.forEach { c ->
                                PuceCreneau(c, modifier = Modifier.fillMaxWidth(),
                                    onOuvrir = { onOuvrir(c) })
                            }
                            // Gives an empty cell a minimum height, so a row with no slots keeps
                            // some height.
                            if (liste.isEmpty()) Spacer(Modifier.height(30.dp))
                        }
                    }
                }
            }
        }
    }
}

/*
 * Lays out planning slots as a Compose table whose header and data rows share one set of column
 * weights. The caller passes the slots and a callback, and clicking a row hands that row's slot to
 * the callback. Cell text comes from the slot's own fields and from the helpers teinte, client,
 * entete, nature and libelleSecteur. The header sits outside the scrolling area, so it stays in
 * place while the rows scroll.
 */
// List view of planning slots: a header row of weighted columns, then one
// clickable row per slot, sorted, with alternating row shading.
@Composable
fun VueListe(creneaux: List<CreneauPlanning>, onOuvrir: (CreneauPlanning) -> Unit) {
    // The weights add up to exactly 1.0, and each data row repeats them in the same order;
    // changing one here without changing the matching cell below misaligns the columns.
    val colonnes = listOf("Horaire" to 0.09f, "Secteur" to 0.10f, "Dossier" to 0.11f, "Client" to 0.17f, "Lieu" to 0.12f, "Nature" to 0.15f, "Techniciens" to 0.20f, "" to 0.06f)
    Column(Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp)).background(Pro.surface).border(1.dp, Pro.bordure, RoundedCornerShape(12.dp))) {
        Row(Modifier.fillMaxWidth().background(Pro.surface3).padding(horizontal = 12.dp, vertical = 9.dp)) {
            colonnes.forEach { (t, p) -> Text(t, Modifier.weight(p), color = Pro.texte2, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        }
        // The scroll applies only to this inner column, so long lists scroll beneath a fixed
        // header.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // With an empty list the loop below draws nothing, so this message is the only
            // content.
            if (creneaux.isEmpty()) Text("Aucun créneau.", Modifier.padding(12.dp), color = Pro.discret, fontSize = 13.sp)
            // Sorting is by start time, then end time, then client; for example, two slots
            // starting at the same time show the one that ends first on top. The input list is
            // left unchanged.
            creneaux.sortedWith(compareBy({ it.heureDebut }, { it.heureFin }, { it.client() })).forEachIndexed { index, c ->
                val t = teinte(c)
                // The index comes from the sorted order, so the second, fourth and later
                // even-numbered rows get the 35% tint.
                Row(Modifier.fillMaxWidth().background(if (index % 2 == 1) Pro.surface3.copy(alpha = 0.35f) else Color.Transparent)
                    .pointerHoverIcon(PointerIcon.Hand).clickable { onOuvrir(c) }.padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Row(Modifier.weight(0.09f), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(9.dp).clip(CircleShape).background(t.bande))
                        Spacer(Modifier.width(6.dp))
                        Text("${c.heureDebut}–${c.heureFin}", color = Pro.texte, fontSize = 12.5.sp)
                    }
                    Text(libelleSecteur(c.imputation), Modifier.weight(0.10f), color = Pro.texte2, fontSize = 12.5.sp)
                    // A header such as "Dossier 123" shows as "123", and a blank result shows as a
                    // dash.
                    Text(c.entete().removePrefix("Dossier ").ifBlank { "—" }, Modifier.weight(0.11f), color = Pro.texte2, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(c.client(), Modifier.weight(0.17f), color = Pro.texte, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(c.lieu, Modifier.weight(0.12f), color = Pro.texte2, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(c.nature(), Modifier.weight(0.15f), color = Pro.texte2, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A slot with no technicians shows "Aucun" in strong red.
                    Text(c.techniciens.joinToString(", ").ifBlank { "Aucun" }, Modifier.weight(0.20f), color = if (c.techniciens.isEmpty()) Pro.rouge.fort else Pro.texte2, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // Importance 4 shows "PC" even without priseDeCote; 3 and 2 map to labels, and
                    // any other value leaves the cell empty.
                    Text(if (c.priseDeCote || c.importance == 4) "PC" else when (c.importance) {3 -> "Urgent"; 2 -> "Moyenne"; else -> ""}, Modifier.weight(0.06f), color = t.texte, fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                }
            }
        }
    }
}

/*
 * Draws a planning timeline of slots. A ruler comes first, then one band per column. Each band
 * holds its slots in lanes, and its height grows with the number of lanes.
 */
// --- Chronologie -------------------------------------------------------------------------------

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
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            vueChronologieContent(libelle, colonnes, creneaux, hauteurLigne, maintenant, onOuvrir)
        }
    }
}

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

/*
 * Draws one tappable slot chip, with its sector shown, inside the surrounding flow row for each
 * planning slot that has no technician.
 */
// ===================== Vue techniciens =====================

// One clickable dot per slot that has no technician assigned.
@Composable
private fun FlowRowScope.VueTechniciensCreneaux(
    sansTech: List<CreneauPlanning>,
    onOuvrir: (CreneauPlanning) -> Unit,
) {
    // Remembering the lambda keyed on both onOuvrir and c gives each chip the same callback across
    // recompositions, and a new one only when the slot or handler changes.
    for (c in sansTech) PuceCreneau(c = c, avecSecteur = true, onOuvrir = remember(onOuvrir, c) { { onOuvrir(c) } })
}

/*
 * Draws the per-technician view of a day's schedule. It shows a time ruler on top, then one band
 * per technician, each with an avatar and label column beside a timeline. Below that comes a
 * wrapping list of slots that have no technician, and a message when there is nothing to show.
 * Each technician's slots go through couloirs, which gives every slot a lane index and the band a
 * lane count. BlocFrise then places each slot in its lane. The ruler, the background and the
 * blocks all get the same width, largeurFrise, so their positions line up.
 */
// ─── Vues ───────────────────────────────────────────────────────────────────

/**
 * The keys are sorted and then rebuilt with associate, which keeps insertion order, so technicians
 * always appear in alphabetical order.
 */
@Composable
fun VueTechniciens(creneaux: List<CreneauPlanning>, maintenant: Int?, onOuvrir: (CreneauPlanning) -> Unit) {
    // Regroupe par technicien (un créneau avec 2 techs est vu deux fois).
    val parTech = creneaux.flatMap { c -> c.techniciens.map { it to c } }
        .groupBy({ it.first }, { it.second })
        .entries.sortedBy { it.key }.associate { it.key to it.value }
    val sansTech = creneaux.filter { it.techniciens.isEmpty() }
    val hauteurLigne = 44.dp
    val libelle = 210.dp
    Column(
        Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp)).background(Pro.surface)
            .border(1.dp, Pro.bordure, RoundedCornerShape(12.dp)).verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // Conflit = un même technicien à deux endroits au même moment (chevauchement
        // entre ses créneaux) : on le signale dans le résumé des techniciens.
        val conflits = parTech.filter { (_, l) ->
            l.any { a -> l.any { b -> a.id != b.id && a.debutMin < b.finMin && b.debutMin < a.finMin } }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Resume(parTech.size.toString(), "techniciens sur le terrain", Pro.primaire)
            Resume(conflits.size.toString(), "en double affectation", if (conflits.isEmpty()) Pro.vert.fort else Pro.rouge.fort)
            Resume(sansTech.size.toString(), "créneaux sans technicien", if (sansTech.isEmpty()) Pro.vert.fort else Pro.ambre.fort)
        }
        Spacer(Modifier.height(12.dp))
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            vueTechniciensContent(libelle, parTech, sansTech, conflits, hauteurLigne, maintenant, onOuvrir, this)
        }
    }
}

/** Vue par technicien : frise horaire avec un couloir horizontal par technicien. */
@Composable
private fun vueTechniciensContent(
    libelle: Dp,
    parTech: Map<String, List<CreneauPlanning>>,
    sansTech: List<CreneauPlanning>,
    conflits: Map<String, List<CreneauPlanning>>,
    hauteurLigne: Dp,
    maintenant: Int?,
    onOuvrir: (CreneauPlanning) -> Unit,
    boxScope: BoxWithConstraintsScope
) {
    // The timeline takes whatever width the label column leaves. For example, a 1000dp box with a
    // 220dp label column leaves 780dp for the timeline.
    val largeurFrise = boxScope.maxWidth - libelle
    Column {
        // Réglette
        Row {
            // This spacer matches the label column's width so the ruler starts exactly where every
            // technician's timeline starts.
            Spacer(Modifier.width(libelle))
            Reglette(largeurFrise)
        }
        // couloirs returns a map from slot id to lane, plus the number of lanes the band needs.
        parTech.forEach { (tech, liste) ->
            val (lignePar, nbLignes) = couloirs(liste)
            // Only presence as a key in conflits is tested here; the Boolean value is not read.
            // The same flag drives the row tint, the avatar colour and the warning icon.
            val conflit = tech in conflits
            Box(Modifier.fillMaxWidth().height(1.dp).background(Pro.bordure))
            // The band grows with the number of lanes. For example, 3 lanes at a 40dp line height
            // give a 120dp band, so stacked slots never overlap.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(hauteurLigne * nbLignes)
                    .background(if (conflit) Pro.rouge.doux.copy(alpha = 0.5f) else Color.Transparent)
            ) {
                // Colonne technicien
                Row(
                    Modifier.width(libelle).fillMaxHeight().padding(end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The first letter of the second word comes first, then the first letter of
                    // the first word. For example, "Alpha Beta" gives "BA". A single word such as
                    // "Alpha" gives "A", because the second part falls back to an empty prefix.
                    val initiales = tech.split(' ')
                        .let { p -> (p.drop(1).firstOrNull()?.take(1) ?: "") + p.first().take(1) }
                        .uppercase()
                    Box(
                        Modifier.size(30.dp).clip(CircleShape)
                            .background(if (conflit) Pro.rouge.fort else Pro.primaire),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(initiales, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            tech, color = Pro.texte, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                        // Lists each distinct sector label once, in order of first appearance
                        // among this technician's slots.
                        val secteurs = liste.map { libelleSecteur(it.imputation) }
                            .distinct().joinToString(", ")
                        Text(
                            secteurs, color = Pro.discret, fontSize = 11.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                    }
                    if (conflit) {
                        Icon(
                            Icons.Outlined.Warning, contentDescription = "Double affectation",
                            tint = Pro.rouge.fort, modifier = Modifier.size(16.dp)
                        )
                    }
                }
                // Frise
                Box(Modifier.width(largeurFrise).fillMaxHeight()) {
                    // The background is drawn first so that the slot blocks emitted after it paint
                    // on top.
                    FondFrise(largeurFrise, hauteurLigne * nbLignes, maintenant)
                    liste.forEach { c ->
                        val open = remember(onOuvrir, c) { { onOuvrir(c) } }
                        // A slot with no entry in the lane map falls back to lane 0, the top lane.
                        BlocFrise(c, largeurFrise, lignePar[c.id] ?: 0, hauteurLigne, c.client(), open)
                    }
                }
            }
        }
        // Créneaux sans technicien
        if (sansTech.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Engineering, contentDescription = null,
                    tint = Pro.ambre.fort, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Créneaux sans technicien", color = Pro.texte,
                    fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(6.dp))
            // The items that VueTechniciensCreneaux emits become children of this FlowRow. They wrap onto
            // new lines with 8dp gaps both ways.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                VueTechniciensCreneaux(sansTech = sansTech, onOuvrir = onOuvrir)
            }
        }
        // This appears only when both groups are empty. The ruler row above is still drawn in that
        // case.
        if (parTech.isEmpty() && sansTech.isEmpty()) {
            Text(
                "Aucune intervention ce jour.",
                modifier = Modifier.padding(8.dp),
                color = Pro.discret, fontSize = 13.sp
            )
        }
    }
}
