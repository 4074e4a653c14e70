/*
 * Shows a day's planning slots as pins on a map of France with a side panel, grouping slots by the
 * GPS position of their normalized location. Locations missing from the shared `positions` cache
 * are looked up in coroutines tied to this composable, and the results are written back to the
 * cache. Because `positions` is a snapshot state map, each result triggers recomposition, which
 * rebuilds the site groups. The selected and hovered site states are shared by the map
 * (`contenuCarte`) and the panel, so a click or hover in one is reflected in the other.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.LocationOff
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.CreneauPlanning
import com.quaneza.telranex2.model.PositionSite
import com.quaneza.telranex2.web.theme.Pro
import kotlin.math.PI
import kotlin.math.cos
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalDensity
import kotlin.math.min

// Couleur par secteur.
private val COULEURS_SECTEURS = listOf(
    Color(0xFF2563EB), Color(0xFFDC2626), Color(0xFF059669), Color(0xFFD97706),
    Color(0xFF7C3AED), Color(0xFF0891B2), Color(0xFFDB2777), Color(0xFF65A30D)
)

/** Cache session : lieu (normalisé) → position GPS, null = introuvable. */
internal val positions = mutableStateMapOf<String, PositionSite?>()

// Cadrage France métropolitaine + une marge, en lon/lat.
private const val LON_MIN = -5.3
private const val LON_MAX = 9.7
private const val LAT_MIN = 41.25
private const val LAT_MAX = 51.2

// Projection équirectangulaire corrigée de la latitude — suffisant à l'échelle de la France.
private val COS_LAT = cos(46.5 * PI / 180)

/**
 * Takes the index of the first entry in SECTEURS whose cleSecteur key equals the key of
 * `imputation`, and wraps it modulo the eight colours, so index 9 gives 9 % 8 = 1, the second
 * colour. An imputation that matches no sector gets the grey fallback.
 */
private fun couleurSecteur(imputation: String): Color {
    val idx = SECTEURS.indexOfFirst { cleSecteur(it) == cleSecteur(imputation) }
    return if (idx >= 0) COULEURS_SECTEURS[idx % COULEURS_SECTEURS.size] else Color(0xFF6B7280)
}

/**
 * Cache key for a location: " Lyon " and "LYON" both become "LYON" and share one lookup. A
 * location that is blank after trimming yields "", which the lieux list filters out.
 */
private fun cleLieu(lieu: String): String = lieu.trim().uppercase()

/**
 * Vue CARTE du planning : les sites d'intervention placés sur la carte de la France
 * selon leur position GPS, colorés par secteur, avec le nombre de créneaux par site.
 * Un panneau à droite liste les créneaux du site choisi, ou sinon tous les sites puis
 * les créneaux non situés. Les positions absentes du cache sont cherchées via [localiser].
 */
@Composable
fun VueCarte(
    creneaux: List<CreneauPlanning>,
    colonnes: List<Pair<String, String>>,
    localiser: suspend (String) -> PositionSite?,
    onOuvrir: (CreneauPlanning) -> Unit
) {
    // Each location appears once, so it is looked up at most once. This list is the LaunchedEffect
    // key, so the effect restarts whenever the set of locations changes.
    val lieux = creneaux.map { cleLieu(it.lieu) }.filter { it.isNotEmpty() }.distinct()
    // Géolocalise en arrière-plan les sites encore absents du cache.
    val enCours = remember { mutableStateListOf<String>() }
    val portee = rememberCoroutineScope()
    // The lookups are launched in the composition scope rather than the effect's own scope. A
    // restart of the effect therefore does not cancel lookups that are already running; they only
    // stop when VueCarte leaves the composition.
    LaunchedEffect(lieux) {
        for (lieu in lieux) {
            // `in positions` tests for the key, so a location already resolved to null (not found)
            // is not requested again. `enCours` stops a second request while the first is still
            // running.
            if (lieu in positions || lieu in enCours) continue
            enCours.add(lieu)
            portee.launch {
                try {
                    // A null result is stored on purpose: it marks the location as unlocatable. If
                    // localiser throws, nothing is written, so a later run of the effect may try
                    // again.
                    positions[lieu] = localiser(lieu)
                } finally {
                    // Runs on success, failure or cancellation, so a location never stays marked
                    // as in progress.
                    enCours.remove(lieu)
                }
            }
        }
    }

    // A location that is still pending and one that was not found both map to a null key and are
    // dropped here. Groups whose positions share the same `cle` are then merged and keep the first
    // group's position. Sites are sorted by slot count, largest first, so the panel lists the
    // busiest sites at the top.
    val parSite = creneaux.groupBy { positions[cleLieu(it.lieu)] }
        .filterKeys { it != null }
        .map { (pos, creneauxSite) -> SiteCarte(pos!!, creneauxSite) }
        .groupBy { it.cle }      // regroupe les doublons de coordonnée
        .map { (_, groupe) -> SiteCarte(groupe.first().position, groupe.flatMap { it.creneaux }) }
        .sortedByDescending { it.creneaux.size }
    // Only completed lookups that returned null, plus slots with a blank location, count as not
    // located. Slots still being looked up appear neither on the map nor in this list until their
    // result arrives.
    val nonLocalises = creneaux.filter {
        (positions.containsKey(cleLieu(it.lieu)) && positions[cleLieu(it.lieu)] == null) || it.lieu.isBlank()
    }

    // Site choisi au clic (filtre) et site survolé (surlignage). null = vue d'ensemble.
    val choisi = remember { mutableStateOf<String?>(null) }
    // Read here to highlight the matching panel row. Both `choisi` and `survole` are passed to
    // contenuCarte, so the map and the panel share them.
    val survole = remember { mutableStateOf<String?>(null) }

    // The map takes about two thirds of the width and the panel the remaining third.
    Row(
        Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // ── La carte à gauche ──
        BoxWithConstraints(
            Modifier.weight(0.66f).fillMaxHeight().clip(RoundedCornerShape(12.dp))
                .background(Color(0xFFEAF2FA)).border(1.dp, Pro.bordure, RoundedCornerShape(12.dp))
        ) { contenuCarte(parSite, colonnes, enCours, choisi, survole, creneaux, this) }

        // ── Panneau latéral à DROITE : aperçu des créneaux du jour ──
        Column(
            Modifier.weight(0.34f).fillMaxHeight()
                .clip(RoundedCornerShape(12.dp)).background(Pro.surface)
                .border(1.dp, Pro.bordure, RoundedCornerShape(12.dp))
                .verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Site choisi au clic → ses créneaux ; sinon l'overview de tous les sites.
            val selection = parSite.find { it.cle == choisi.value }
            // If `choisi` no longer matches any current site, for example after the slots change,
            // the panel falls back to the overview without clearing `choisi`.
            if (selection != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // `first()` cannot fail here, because every site is built from a non-empty
                    // groupBy group.
                    Icon(
                        Icons.Outlined.Place, null, Modifier.size(20.dp),
                        tint = couleurSecteur(selection.creneaux.first().imputation)
                    )
                    Spacer(Modifier.width(6.dp))
                    Column(Modifier.weight(1f)) {
                        Text(selection.position.nom, color = Pro.texte, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text(
                            "Département " + selection.position.departement,
                            color = Pro.discret, fontSize = 11.5.sp
                        )
                    }
                    // Clearing the selection brings the panel back to the list of all sites.
                    Icon(
                        Icons.Outlined.Close, "Tous les sites",
                        Modifier.size(20.dp).clip(CircleShape)
                            .pointerHoverIcon(PointerIcon.Hand)
                            .clickable { choisi.value = null },
                        tint = Pro.texte2
                    )
                }
                // The selected site's slots are shown in order of start time.
                selection.creneaux.sortedBy { it.heureDebut }
                    .forEach { c -> CarteCreneau(c) { onOuvrir(c) } }
            } else {
                // Plural forms are chosen from the counts: 1 and 1 give "1 site · 1 créneau",
                // while 3 and 5 give "3 sites · 5 créneaux".
                Text(
                    "${parSite.size} site${if (parSite.size > 1) "s" else ""} · " +
                        "${creneaux.size} créneau${if (creneaux.size > 1) "x" else ""}",
                    color = Pro.texte, fontSize = 13.sp, fontWeight = FontWeight.Bold
                )
                Text(
                    "Cliquez sur une épingle ou un site pour voir ses créneaux.",
                    color = Pro.discret, fontSize = 11.5.sp
                )
                parSite.forEach { s ->
                    val coul = couleurSecteur(s.creneaux.first().imputation)
                    // The row is highlighted when its `cle` equals the hovered site, and clicking
                    // it selects that site.
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                            .background(
                                if (survole.value == s.cle) Pro.primaireDoux
                                else Pro.surface3.copy(0.4f)
                            )
                            .pointerHoverIcon(PointerIcon.Hand)
                            .clickable { choisi.value = s.cle }
                            .padding(horizontal = 10.dp, vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(Modifier.size(10.dp).clip(CircleShape).background(coul))
                        Spacer(Modifier.width(8.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                s.position.nom + " (" + s.position.departement + ")",
                                color = Pro.texte, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
                                maxLines = 1, overflow = TextOverflow.Ellipsis
                            )
                            // Each client is listed once per site, even if it has several slots
                            // there.
                            Text(
                                s.creneaux.map { it.client() }.distinct().joinToString(", "),
                                color = Pro.texte2, fontSize = 11.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis
                            )
                        }
                        Text(
                            "${s.creneaux.size}", color = coul, fontSize = 13.sp, fontWeight = FontWeight.Black
                        )
                    }
                }

                // Dossiers non situés sur la carte, sous la liste des sites.
                if (nonLocalises.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.LocationOff, null, Modifier.size(16.dp), tint = Pro.discret)
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "Non situés sur la carte (${nonLocalises.size})",
                            color = Pro.texte2, fontSize = 12.5.sp, fontWeight = FontWeight.Bold
                        )
                    }
                    // Clicking one of these items opens the slot directly, since these slots have
                    // no site to select.
                    nonLocalises.forEach { c ->
                        PuceCreneau(c, true, Modifier.fillMaxWidth()) { onOuvrir(c) }
                    }
                }

                // Shown only in the overview branch. With no slots, `parSite` is also empty, so
                // the header above reads "0 site · 0 créneau".
                if (creneaux.isEmpty()) {
                    Text(
                        "Aucune intervention ce jour.",
                        color = Pro.discret, fontSize = 12.5.sp
                    )
                }
            }
        }
    }
}

/*
 * Draws a France base map on a Compose canvas and toggles which site is selected. Each flattened
 * lon/lat array becomes a closed path through the shared projection. The country is filled white
 * first, region borders are stroked over it, and the country border is stroked last so it stays on
 * top.
 */
/** Polygone fermé construit à partir d'une liste aplatie lon/lat. */
private fun cheminOf(
        p: FloatArray,
        ox: Double,
        echelle: Double,
        oy: Double,
): Path {
        val path = Path()
        var x = 0
        // Values are read in (lon, lat) pairs; a trailing odd value is skipped because the loop
        // needs x + 1 in range, so 5 floats give two vertices.
        while (x + 1 < p.size) {
                val o = projeter(ox, echelle, oy, p[x].toDouble(), p[x + 1].toDouble())
                if (x == 0) path.moveTo(o.x, o.y) else path.lineTo(o.x, o.y)
                x += 2
        }
        // Closing joins the last vertex back to the first, so the white fill covers the whole
        // polygon.
        path.close()
        return path
}

/** Projette une position lon/lat sur le canevas. */
internal fun projeter(
        ox: Double,
        echelle: Double,
        oy: Double,
        lon: Double,
        lat: Double,
): Offset {
        // Longitude is measured from -5.3 and multiplied by COS_LAT, so lon -5.3 lands exactly on
        // ox.
        val x =
                (ox + (lon - (-5.3)) * COS_LAT * echelle).toFloat()
        // Canvas y grows downward, so latitude is measured down from 51.2: lat 51.2 gives oy, and
        // lat 50.2 gives oy + echelle.
        val y = (oy + (51.2 - lat) * echelle).toFloat()
        return Offset(x, y)
}

/** Fond de carte (France). */
private fun DrawScope.drawFond(
        ox: Double,
        echelle: Double,
        oy: Double,
) {
        for (contour in CONTOUR_FRANCE) {
                drawPath(
                        cheminOf(contour, ox, echelle, oy),
                        color = Color.White,
                )
        }
        for (contour in CONTOURS_REGIONS) {
                drawPath(
                        cheminOf(contour, ox, echelle, oy),
                        color = Color(0xFFCBD5E1),
                        style = Stroke(width = 1f),
                )
        }
        /** Contour de la France par-dessus, plus visible. */
        for (contour in CONTOUR_FRANCE) {
                drawPath(
                        cheminOf(contour, ox, echelle, oy),
                        color = Color(0xFF64748B),
                        style = Stroke(width = 1.6f),
                )
        }
}

/** Sélectionne le site, ou le désélectionne s'il l'était déjà. */
private fun selectSite(s: SiteCarte, choisi: MutableState<String?>) {
        // Choosing the same key again clears the selection to null; any other key replaces it.
        choisi.value = if (choisi.value == s.cle) null else s.cle
}

/**
 * La carte : fond de France, un repère par site (couleur du secteur dominant, taille selon le
 * nombre de créneaux, contour rouge si urgent), la légende des secteurs et l'indicateur de
 * localisation en cours. Un clic sur un repère (dé)sélectionne le site, le survol le met en avant.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun contenuCarte(
    parSite: List<SiteCarte>,
    colonnes: List<Pair<String, String>>,
    enCours: SnapshotStateList<String>,
    choisi: MutableState<String?>,
    survole: MutableState<String?>,
    creneaux: List<CreneauPlanning>,
    scope: BoxWithConstraintsScope,
) = with(scope) {
    val densite = LocalDensity.current
    val lPx = with(densite) { maxWidth.toPx() }
    val hPx = with(densite) { maxHeight.toPx() }
    val marge = with(densite) { 24.dp.toPx() }
    // Cadre lon/lat en pixels : la plus petite des deux échelles, centrée.
    val largeurGeo = (LON_MAX - LON_MIN) * COS_LAT
    val hauteurGeo = LAT_MAX - LAT_MIN
    val echelle = min((lPx - 2 * marge) / largeurGeo, (hPx - 2 * marge) / hauteurGeo)
    val ox = (lPx - largeurGeo * echelle) / 2
    val oy = (hPx - hauteurGeo * echelle) / 2

    // Fond de carte ; un clic dans le vide désélectionne.
    Canvas(Modifier.fillMaxSize().clickable { choisi.value = null }) { drawFond(ox, echelle, oy) }

    // Repères par site : les plus chargés (en tête de parSite) sont dessinés par-dessus.
    parSite.reversed().forEach { s ->
        val p = projeter(ox, echelle, oy, s.position.longitude, s.position.latitude)
        val n = s.creneaux.size
        val d = (18 + 5 * min(n - 1, 4)).dp
        val dPx = with(densite) { d.toPx() }
        // Secteur le plus représenté du site.
        val secteur = s.creneaux.groupBy { cleSecteur(it.imputation) }.values.maxByOrNull { it.size }?.first()?.imputation ?: ""
        val urgent = s.creneaux.any { it.importance == 3 }
        // Mis en avant : choisi (clic) OU en survol.
        val actif = choisi.value == s.cle || survole.value == s.cle
        Box(
            modifier = Modifier.offset(
                x = with(densite) { (p.x - dPx / 2).toDp() },
                y = with(densite) { (p.y - dPx / 2).toDp() },
            ),
        ) {
            Box(
                modifier = Modifier
                    .size(d)
                    .shadow(if (actif) 6.dp else 2.dp, CircleShape)
                    .clip(CircleShape)
                    .background(if (urgent) Pro.rouge.fort else Color.White)
                    .padding(2.5.dp)
                    .clip(CircleShape)
                    .background(couleurSecteur(secteur))
                    .pointerHoverIcon(PointerIcon.Hand)
                    .onPointerEvent(PointerEventType.Enter) { survole.value = s.cle }
                    .onPointerEvent(PointerEventType.Exit) { if (survole.value == s.cle) survole.value = null }
                    .clickable { selectSite(s, choisi) },
                contentAlignment = Alignment.Center,
            ) {
                if (n > 1) Text(n.toString(), color = Color.White, fontSize = 10.5.sp, fontWeight = FontWeight.Black)
            }
        }
        // Libellé à droite du repère.
        Text(
            libelleSecteur(s.position.nom),
            modifier = Modifier
                .offset(
                    x = with(densite) { (p.x + dPx / 2 + 3).toDp() },
                    y = with(densite) { (p.y - 8).toDp() },
                )
                .clip(RoundedCornerShape(4.dp))
                .background(Color.White.copy(alpha = if (actif) 0.95f else 0.7f))
                .padding(horizontal = 3.dp),
            fontSize = if (actif) 12.sp else 10.5.sp,
            fontWeight = if (actif) FontWeight.Bold else FontWeight.SemiBold,
            color = if (actif) Pro.texte else Color(0xFF334155), maxLines = 1,
        )
    }

    // Légende : une ligne par secteur d'imputation présent (couleur = secteur)
    val presents = colonnes.filter { col -> creneaux.any { cleSecteur(it.imputation) == col.first } }
    Column(
        Modifier.align(Alignment.BottomStart).padding(10.dp)
            .clip(RoundedCornerShape(10.dp)).background(Color.White.copy(alpha = 0.92f))
            .border(1.dp, Pro.bordure, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text("Secteur d'imputation", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Pro.texte2)
        for ((cle, nom) in presents) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(10.dp).clip(CircleShape).background(couleurSecteur(cle)))
                Spacer(Modifier.width(6.dp))
                Text("$nom (${creneaux.count { cleSecteur(it.imputation) == cle }})", fontSize = 11.sp, color = Pro.texte)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(10.dp).clip(CircleShape).background(Pro.rouge.fort).padding(2.dp)
                    .clip(CircleShape).background(Color.White),
            )
            Spacer(Modifier.width(6.dp))
            Text("Contour rouge : urgent", fontSize = 11.sp, color = Pro.texte)
        }
    }

    // Indicateur de localisation en arrière-plan.
    if (enCours.isNotEmpty()) {
        Row(
            Modifier.align(Alignment.TopEnd).padding(10.dp)
                .clip(RoundedCornerShape(8.dp)).background(Color.White.copy(alpha = 0.92f))
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(Modifier.size(14.dp), color = Pro.primaire, strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text("Localisation des sites… (${enCours.size})", fontSize = 11.5.sp, color = Pro.texte2)
        }
    }
}
