/*
 * Renders the journal tab of a dossier, choosing one screen from the loading state: a spinner, an
 * error with a retry button, an empty message, or the loaded view. The loaded view stacks two
 * panes of equal height split by a 1 dp rule. The top pane is a scrollable list of events grouped
 * by date, with a count summary. The bottom pane shows the event held in detail. Picking a row
 * only sends its id through onChoisir, and the caller decides which detail comes back, which in
 * turn sets the highlighted row.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.EvenementJournal
import com.quaneza.telranex2.presentation.Chargement
import com.quaneza.telranex2.presentation.DetailJournal
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.components.isoVersFr
import com.quaneza.telranex2.web.theme.Pro
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import com.quaneza.telranex2.model.DetailEvenement
import com.quaneza.telranex2.web.components.rememberImageBase64
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalUriHandler
import kotlin.text.first
import kotlin.text.lowercase
import kotlin.text.substringAfter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material.icons.outlined.Handshake
import androidx.compose.material.icons.outlined.RequestQuote
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.FlowRowScope

@Composable
fun OngletJournal(
    evenements: List<EvenementJournal>, chargement: Chargement,
    onRecharger: () -> Unit, detail: DetailJournal?, onChoisir: (Long) -> Unit,
) {
    // NonCharge and EnCours share the same spinner, so a first load and a reload look identical.
    when (chargement) {
        Chargement.NonCharge, Chargement.EnCours -> Column(
            Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(color = Pro.gris.fort)
            Spacer(Modifier.height(12.dp))
            Text("Chargement du journal…", color = Pro.discret)
        }
        is Chargement.Erreur -> Column(
            Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Le journal n'a pas pu être chargé : ${chargement.message}", color = Pro.rouge.fort)
            Spacer(Modifier.height(12.dp))
            // Retry only calls onRecharger; this view keeps no state of its own to reset.
            VBouton("Réessayer", onRecharger)
        }
        // An empty loaded list shows only a message, so neither the list pane nor the detail pane
        // is built.
        Chargement.Charge -> if (evenements.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Aucun événement pour ce dossier.", color = Pro.discret)
            }
        } else Column(Modifier.fillMaxSize()) {
            // One scroll state drives both the list's verticalScroll and the IndicateurSuite
            // overlay, so both must keep reading this same instance.
            val défilement = rememberScrollState()
            // This box and the detail pane both take weight(1f), so each gets half the height left
            // after the divider.
            Box(Modifier.fillMaxWidth().weight(1f), Alignment.TopStart) {
                Column(
                    Modifier.fillMaxSize().verticalScroll(défilement).padding(horizontal = 16.dp, vertical = 12.dp),
                ) {
                    // Level 1 counts as an alert and level 2 as "à surveiller". Any other level
                    // adds only to the total: 5 events with two at level 1 and one at level 2 show
                    // "5 événements", "2 alertes", "1 à surveiller".
                    val alertes = evenements.count { it.niveau == 1 }
                    val aSurveiller = evenements.count { it.niveau == 2 }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            "${evenements.size} événement${if (evenements.size > 1) "s" else ""}",
                            color = Pro.texte, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        )
                        if (alertes > 0) Etiquette(
                            "$alertes alerte${if (alertes > 1) "s" else ""}", Pro.rouge,
                        )
                        if (aSurveiller > 0) Etiquette("$aSurveiller à surveiller", Pro.ambre)
                    }
                    Spacer(Modifier.height(14.dp))
                    // groupBy keeps each date in the order it first appears and keeps events in
                    // list order, so the headers follow the incoming order without sorting.
                    for ((date, duJour) in evenements.groupBy { it.date }) {
                        Text(
                            isoVersFr(date), Modifier.padding(bottom = 6.dp),
                            color = Pro.discret, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        )
                        duJour.forEachIndexed { i, e ->
                            val dernier = (i == duJour.lastIndex)
                            // With no detail the left side is null, so no row is highlighted.
                            val choisi = detail?.idEvenement == e.id
                            // Rappel de sélection mémorisé pour cet événement.
                            val sélectionner = remember(onChoisir, e) { { onChoisir(e.id) } }
                            Evenement(e, dernier, choisi, sélectionner)
                        }
                        Spacer(Modifier.height(12.dp))
                    }
                }
                // The indicator is drawn over the bottom edge of the list, inside the same box.
                IndicateurSuite(défilement, Modifier.align(Alignment.BottomCenter))
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(Pro.bordure))
            val évén = detail
            // Une seule fois par changement de détail.
            val passerEnDetail: () -> Unit = remember(detail, onChoisir) {
                { detail?.let { onChoisir(it.idEvenement) } }
            }
            // The detail pane may receive null. In that case its callback does nothing. Otherwise
            // it sends the shown event's id back through onChoisir.
            DetailEvenementVue(évén ?: DetailJournal.Inactif, Modifier.fillMaxWidth().weight(1f), passerEnDetail)
        }
    }
}

//  Événement
private val EMAIL = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")

/*
 * Renders two private parts of the journal tab. One is a down-arrow button that fades in while a
 * ScrollState can still move forward, and scrolls to the end when pressed. The other is a detail
 * panel that shows one of four views depending on the DetailJournal state: a prompt, a spinner, an
 * error with a retry button, or the event sheet. Both take the caller's Modifier, and retrying is
 * left to the onReessayer callback.
 */
/** Indique qu’il reste du contenu à faire défiler. */
@Composable
private fun IndicateurSuite(defilement: ScrollState, modifier: Modifier) {
    // A composition-bound scope is needed because animateScrollTo suspends but the click handler
    // does not; the scroll coroutine is cancelled if the indicator leaves composition.
    val portee = rememberCoroutineScope()
    // Visibility follows canScrollForward, so the button fades out once the scroll value reaches
    // maxValue.
    AnimatedVisibility(
        defilement.canScrollForward, modifier,
        enter = fadeIn(), exit = fadeOut(),
    ) {
        // Jumps straight to maxValue, the very end of the content, not one page further.
        IndicateurSuiteContenu(portee, defilement)
    }
}

/** Panneau de détail d’un événement, ou état idle. */
@Composable
private fun DetailEvenementVue(detail: DetailJournal, modifier: Modifier, onReessayer: () -> Unit) {
    // The caller's Modifier comes first, and padding follows background, so the 16 dp inset sits
    // inside the coloured surface.
    Box(modifier.background(Pro.surface2).padding(16.dp), contentAlignment = Alignment.TopStart) {
        // The first three states centre their child with align, while Disponible keeps the Box's
        // TopStart alignment.
        when (detail) {
            is DetailJournal.Inactif -> Text(
                "Cliquez sur un événement pour voir son détail.",
                Modifier.align(Alignment.Center), color = Pro.discret,
            )
            is DetailJournal.Chargement -> CircularProgressIndicator(
                Modifier.align(Alignment.Center), color = Pro.gris.fort,
            )
            is DetailJournal.Erreur -> Column(
                Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "Le détail n'a pas pu être chargé : ${detail.message}",
                    color = Pro.rouge.fort,
                )
                Spacer(Modifier.height(12.dp))
                // The button only invokes onReessayer; any reload must be done by the caller.
                VBouton("Réessayer", onReessayer)
            }
            is DetailJournal.Disponible -> FicheEvenement(detail.detail)
        }
    }
}

/*
 * Renders the detail card for one journal event as a rounded, bordered column that scrolls
 * vertically when its content is taller than the space given. A colour tone derived from the
 * event's level styles the header badge and its label. The metadata row builds each text from
 * optional fields and skips the blank ones. The attachment section appears only when a thumbnail
 * can be decoded.
 */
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

/*
 * Shows a journal description as selectable text, turning email addresses into "À : …" chips. The
 * private composable splits the description into lines, then groups them into blocks. Runs of
 * address-only lines become one chip row. Every other line is drawn on its own, with any embedded
 * addresses shown inline in blue.
 */
/** Description du journal : affichage simple (1 ou quelques lignes, sélectionnable) ;
 *  les adresses courriel deviennent des jetons « À : … ». */
@Composable
private fun DescriptionAvecJetons(description: String) {
    // Returns early, so an empty or whitespace-only description shows only a dash and builds no
    // blocks.
    if (description.isBlank()) { Text("—", color = Pro.texte, fontSize = 13.sp); return }
    // Regroupe : une ligne « ne contient que des adresses » forme un bloc de jetons à suivre ;
    // les autres lignes restent du texte normal (affiché tel quel).
    val lignes = description.lines()
    // Each pair holds a flag and its lines; the flag is true when the block holds only address
    // lines.
    val blocs = mutableListOf<Pair<Boolean, MutableList<String>>>()  // vrai = jetons d'adresses
    for (l in lignes) {
        val seulementAdresses = l.isNotBlank() && EMAIL.replace(l, "").trim(' ', ';', ',', '\t').isEmpty()
        val dernier = blocs.lastOrNull()
        // Only consecutive address lines merge; each text line always starts its own block.
        if (dernier != null && dernier.first == seulementAdresses && seulementAdresses) dernier.second += l
        else blocs += seulementAdresses to mutableListOf(l)
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        blocs.forEach { (estAdresses, lignesBloc) ->
            if (estAdresses) {
                // Bloc d'adresses → jetons À : …
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.padding(vertical = 2.dp)) {
                    // Each line of the block is scanned again, and every match becomes a separate
                    // chip.
                    lignesBloc.forEach { l -> EMAIL.findAll(l).forEach { m ->
                        val adr = m.value
                        Box(Modifier.clip(RoundedCornerShape(8.dp))
                            .border(1.dp, Pro.ambre.bordure, RoundedCornerShape(8.dp))
                            .padding(horizontal = 10.dp, vertical = 4.dp)) {
                            Text("À : $adr", color = Pro.bleu.fort, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
                        }
                    } }
                }
            } else {
                // A blank line becomes a small gap, and a line without addresses stays plain
                // selectable text.
                lignesBloc.forEach { l ->
                    if (l.isBlank()) Spacer(Modifier.height(4.dp))
                    else if (!EMAIL.containsMatchIn(l)) SelectionContainer { Text(l, color = Pro.texte, fontSize = 13.sp) }
                    else FlowRow(verticalArrangement = Arrangement.Center, itemVerticalAlignment = Alignment.CenterVertically) {
                        l.split(EMAIL).forEachIndexed { i, part ->
                            if (part.isNotEmpty()) SelectionContainer { Text(part, color = Pro.texte, fontSize = 13.sp) }
                            if (i < l.split(EMAIL).size - 1) Text(EMAIL.findAll(l).drop(i).firstOrNull()?.value ?: "", color = Pro.bleu.fort,
                                fontSize = 12.sp, modifier = Modifier.padding(horizontal = 2.dp))
                        }
                    }
                }
            }
        }
    }
}

/*
 * Renders the email pill for the dossier journal tab, picking a blue or violet tone from the
 * address's domain and sharing that tone between the pill's fill, border, initial circle and text.
 */
// Shows an email address as a small clickable pill: an initial in a coloured
// circle, then the address, which opens the mail client when tapped.
@Composable
private fun JetonEmail(adresse: String) {
    val interne = adresse.substringAfter('@').lowercase().endsWith("societe.example")
    // Internal addresses get the blue tone and all others the violet one; the three shades doux,
    // bordure and fort come from the same tone.
    val ton = if (interne) Pro.bleu else Pro.violet
    val liens = LocalUriHandler.current
    // The click wraps openUri in runCatching, so an exception from opening the mailto link, for
    // example when no mail client is available, is swallowed and the tap does nothing.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(ton.doux)
            .border(1.dp, ton.bordure, CircleShape)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable { runCatching { liens.openUri("mailto:$adresse") } }
            .padding(start = 4.dp, end = 10.dp, top = 3.dp, bottom = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(20.dp).clip(CircleShape).background(ton.fort),
            contentAlignment = Alignment.Center,
        ) {
            // The first character is uppercased, so "ana@…" shows "A".
            Text(
                adresse.first().uppercaseChar().toString(),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 12.sp,
            )
        }
        Spacer(Modifier.width(6.dp))
        // The address text uses the same strong shade as the initial circle.
        Text(adresse, color = ton.fort, fontSize = 12.sp, fontWeight = FontWeight.Medium, lineHeight = 14.sp)
    }
}

/*
 * Draws a compact labelled value for the journal tab; since Info is private, only this file can
 * call it.
 */
// Info composable: an icon, a gap and a column with a muted label above a
// bold value.
@Composable
private fun Info(icone: ImageVector, libelle: String, valeur: String) {
    // Vertical centring keeps the 16dp icon level with the middle of the two text lines.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A null content description makes accessibility services skip the icon, so the label text
        // carries the meaning.
        Icon(icone, null, tint = Pro.discret, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(libelle, color = Pro.discret, fontSize = 11.sp)
            // The main text colour and a size 2sp larger make the value stand out from the muted
            // label.
            Text(valeur, color = Pro.texte, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/*
 * Draws one entry of a vertical timeline as a selectable card. A tone is derived from the entry's
 * level and reused for the icon dot, the card's fill and border, and the warning label, while the
 * icon itself comes from the motif. The caller supplies the `dernier` and `choisi` flags and the
 * click callback, so it owns both the selection state and the list order.
 */
// This file shows part of the journal tab's top-level functions. This part draws
// one journal entry: its level marker, its timeline line, its label and its details.
// Members used here, declared elsewhere:
//   @Composable private fun Etiquette(texte: String, ton: Pro.Ton)
//   private fun tonNiveau(niveau: Int): Pro.Ton
//   private fun iconeMotif(motif: String): ImageVector

/** Rangée de la timeline web. Le niveau ne change que la couleur (pastille et bordure),
 *  pas l'icône, qui décrit le motif. Cliquable, elle est un sélecteur. */
@Composable
private fun Evenement(
    e: EvenementJournal,
    dernier: Boolean,
    choisi: Boolean,
    onClick: () -> Unit,
) {
    // The tone is computed once and shared by the dot, the card and the label, so these always
    // agree in colour.
    val ton = tonNiveau(e.niveau)
    // Rangée à hauteur intrinsèque pour que la ligne de la timeline s'étire sur
    // toute la hauteur de la rangée.
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
        // The fixed 36 dp gutter is wider than the 30 dp dot, so the dots and connectors of
        // stacked rows line up on one vertical axis.
        Column(Modifier.width(36.dp).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally) {
            // Pastille d'icône : fond doux et bordure du ton, icône par
            // motif en couleur forte.
            Box(
                modifier = Modifier.size(30.dp).clip(CircleShape)
                    .background(ton.doux).border(1.dp, ton.bordure, CircleShape),
                contentAlignment = Alignment.Center,
            ) { Icon(iconeMotif(e.motif), null, Modifier.size(16.dp), tint = ton.fort) }
            // The connector takes whatever height is left below the dot. It only reaches the next
            // row because the parent row has an intrinsic height. It is skipped on the last entry
            // so the timeline ends at its dot.
            if (!dernier) Box(Modifier.width(2.dp).weight(1f).background(Pro.bordure))
        }
        // The spacer sits outside the clickable card, so the gap between the gutter and the card
        // does not react to clicks.
        Spacer(Modifier.width(10.dp))
        val forme = RoundedCornerShape(10.dp)
        // Order matters: the bottom padding comes before `clip`, so the 8 dp gap stays unpainted
        // and unclickable. `clickable` comes before the inner padding, so the whole card surface
        // reacts. With no selection, only levels below 3 keep a tinted border.
        Row(
            modifier = Modifier.weight(1f).padding(bottom = 8.dp).clip(forme)
                .background(if (choisi) ton.doux else Pro.surface)
                .border(
                    if (choisi) 2.dp else 1.dp,
                    if (choisi) ton.fort else if (e.niveau < 3) ton.bordure else Pro.bordure,
                    forme,
                )
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted text column takes the remaining width and pushes the optional label to
            // the right edge.
            Column(Modifier.weight(1f)) {
                Text(e.motif, color = Pro.texte, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(2.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The person icon is always drawn, even when both the author and the time are
                    // blank.
                    Icon(Icons.Outlined.Person, null, Modifier.size(13.dp), tint = Pro.discret)
                    Spacer(Modifier.width(4.dp))
                    // A blank author becomes "—" and so survives the filter, while a blank time is
                    // dropped. For example, author "" with time "10:30" gives "— · 10:30", and
                    // with a blank time it gives "—".
                    val s = listOf(
                        e.enregistrePar.ifBlank { "—" },
                        e.heure,
                    ).filter { it.isNotBlank() }.joinToString(" · ")
                    // The label branch below also catches levels 0 and negative, which show
                    // "Attention".
                    Text(s, color = Pro.discret, fontSize = 12.sp)
                }
            }
            // Étiquette affichée pour les niveaux inférieurs à 3.
            if (e.niveau < 3) Etiquette(if (e.niveau == 1) "Alerte" else "Attention", ton)
        }
    }
}

/*
 * Helpers for the dossier's journal tab that turn an event's data into visuals: a small rounded
 * label, a colour tone chosen from a numeric level, and an icon chosen from keywords in the
 * event's reason text. A tone from tonNiveau has the Pro.Ton type that Etiquette takes for its
 * colours.
 */
/** Pastille de texte arrondie, colorée selon le ton. */
@Composable
private fun Etiquette(texte: String, ton: Pro.Ton) {
    // Modifier order matters here: clipping before background rounds the fill, and padding last
    // puts the spacing inside the border.
    Text(
        texte,
        modifier = Modifier
            .clip(CircleShape)
            .background(ton.doux)
            .border(1.dp, ton.bordure, CircleShape)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = ton.fort,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Only 1 and 2 are special, so 0, negative or higher levels all fall back to blue.
 */
private fun tonNiveau(niveau: Int): Pro.Ton = when (niveau) {
    1 -> Pro.rouge
    2 -> Pro.ambre
    else -> Pro.bleu
}

/** Icône d'un événement du journal, déduite de son motif. */
private fun iconeMotif(motif: String): ImageVector {
    // Uppercasing makes the match case-insensitive, so "envoi du devis" becomes "ENVOI DU DEVIS".
    val m = motif.uppercase()
    // The first matching branch wins, so "ENVOI DU DEVIS" gets the send icon even though it also
    // contains "DEVIS".
    return when {
        "ENVOI" in m -> Icons.AutoMirrored.Outlined.Send
        "ATTACHEMENT" in m -> Icons.Outlined.Handshake
        "QUALIF" in m || "QUALITE" in m || "QUALITÉ" in m -> Icons.Outlined.Verified
        "DEVIS" in m -> Icons.Outlined.RequestQuote
        "NOTE DE CALCUL" in m -> Icons.Outlined.Calculate
        "BILAN" in m -> Icons.Outlined.FactCheck
        "ANNUL" in m -> Icons.Outlined.Cancel
        else -> Icons.Outlined.Event
    }
}

/*
 * Shows an indicator pinned to the bottom of the event log that signals more entries below and
 * scrolls to the end when clicked. The receiver is AnimatedVisibilityScope, so the composable must
 * be called inside an AnimatedVisibility, which decides when it appears. The caller passes the
 * log's ScrollState and a coroutine scope, because animateScrollTo is a suspend function and the
 * click handler is not. An infinite transition supplies the bounce offset, which the pill reads on
 * every frame.
 */
/**
 * Contenu de l'indicateur accroché au bas du journal : un bandeau dégradé (transparent vers la
 * couleur de surface) portant une pastille "Plus d'événements" qui rebondit doucement et, au clic,
 * fait défiler le journal.
 */
@Composable
private fun AnimatedVisibilityScope.IndicateurSuiteContenu(
    portee: CoroutineScope,
    defilement: ScrollState,
) {
    // Léger rebond vertical de la pastille, en aller-retour continu.
    val rebond by rememberInfiniteTransition().animateFloat(
        initialValue = 0f,
        targetValue = 4f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
    )
    // The 56 dp band fades from transparent to the surface colour, so log rows beneath it appear
    // to dissolve; BottomCenter keeps the pill on the band's lower edge.
    Box(
        Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(Brush.verticalGradient(listOf(Color.Transparent, Pro.surface))),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Modifier order matters: graphicsLayer shifts only the drawing, by 0 to 4 dp converted to
        // pixels at the current density, so nothing is laid out again. Shadow and clip precede
        // background, so the fill and the ripple take the circle. The final padding sits inside
        // clickable, so it enlarges the hit area.
        Row(
            Modifier
                .padding(bottom = 6.dp)
                .graphicsLayer { translationY = rebond.dp.toPx() }
                .shadow(3.dp, CircleShape)
                .clip(CircleShape)
                .background(Pro.surface)
                .border(1.dp, Pro.bordure, CircleShape)
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable { portee.launch { defilement.animateScrollTo(defilement.maxValue) } }
                .padding(start = 10.dp, top = 3.dp, end = 6.dp, bottom = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The accented letters are written as Unicode escapes.
            Text("Plus d'\u00e9v\u00e9nements", color = Pro.discret, fontSize = 11.sp)
            // "Descendre" is the content description that accessibility services read aloud.
            Icon(
                Icons.Outlined.KeyboardArrowDown,
                "Descendre",
                Modifier.size(18.dp),
                tint = Pro.gris.fort,
            )
        }
    }
}

/*
 * Finds e-mail addresses in text lines with one shared regex and renders each one through
 * JetonEmail in a flow row, keeping the surrounding text as Text pieces.
 */
/** Adresses e-mail de toutes les lignes, rendues en jetons. */
@Composable
private fun FlowRowScope.LignesAvecJetons(lignes: List<String>) {
    // Only the addresses are kept, in line order, and the text around them is dropped.
    val emails = lignes.flatMap { ligne -> EMAIL.findAll(ligne).map { it.value }.toList() }
    emails.forEach { adresse -> JetonEmail(adresse) }
}

/** Texte simple d'une ligne (quand on n'est pas dans un flux). */
@Composable
private fun LigneTexte(ligne: String) {
    Text(ligne, color = Pro.texte, fontSize = 13.sp, lineHeight = 19.sp)
}

/** Ligne avec ses adresses e-mail rendues en jetons. */
@Composable
private fun FlowRowScope.LigneAvecEmails(ligne: String) {
    var debut = 0
    EMAIL.findAll(ligne).forEach { m ->
        val avant = ligne.substring(debut, m.range.first)
        if (avant.isNotBlank()) Text(avant.trimEnd() + " ", color = Pro.texte, fontSize = 13.sp)
        JetonEmail(m.value)
        // range.last is inclusive, so the next slice starts just after the address.
        debut = m.range.last + 1
    }
    val apres = ligne.substring(debut)
    if (apres.isNotBlank()) Text(" " + apres.trimStart(), color = Pro.texte, fontSize = 13.sp)
}
