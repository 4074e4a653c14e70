/*
 * Shows planning slots on a map of Réunion: slots are grouped by place label, each label is
 * located in the background, and every located site gets a round marker and a caption, with a
 * clickable list of the same sites on the right. VueCarte keeps the remembered state: the labels
 * being located, the resolved positions and the selected site. The background effect fills
 * positions, and each new entry recomposes the view so the site joins places, which feeds both the
 * markers and the list. A click on a marker or list entry sets choisi, which enlarges that
 * marker's shadow and caption and expands its list entry so a slot can be opened with onOuvrir.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.CreneauPlanning
import com.quaneza.telranex2.web.theme.Pro
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min

/* -------- Carte -------- */

// Projection équirectangulaire centrée sur la Réunion.
private const val LON_C = 55.5364
private const val LAT_C = -21.156
/**
 * Cosine of the centre latitude, about 0.933 here, shrinks longitude differences so that one
 * degree east and one degree north span the same number of pixels in projeter.
 */
private val COS_LAT = cos(LAT_C * PI / 180.0)

/**
 * Draws the map and list for creneaux; colonnes gives legend entries as (sector key, name), and
 * localiser turns a place label into a position or null.
 */
@Composable
internal fun VueCarte(
    creneaux: List<CreneauPlanning>,
    colonnes: List<Pair<String, String>>,
    localiser: suspend (String) -> GeoPoint?,
    onOuvrir: (CreneauPlanning) -> Unit,
) {
    // Labels currently being located; while non-empty, the top-right progress badge is shown with
    // this count.
    val enCours = remember { mutableStateListOf<String>() }
    // Remembered without a key, so positions survive a new creneaux list and known labels are not
    // located again.
    val positions = remember { mutableStateMapOf<String, GeoPoint>() }
    var choisi by remember { mutableStateOf<String?>(null) }   // site sélectionné (clic)
    var survole by remember { mutableStateOf<String?>(null) }  // site survolé

    // Regroupe les créneaux par lieu
    val parLieu = remember(creneaux) { creneaux.groupBy { it.lieuLabel } }

    // Localise en arrière-plan les lieux pas encore connus
    LaunchedEffect(parLieu) {
        // The effect restarts whenever parLieu changes, and labels are then located one after
        // another in grouping order.
        for (lieu in parLieu.keys) {
            if (lieu in positions) continue
            enCours.add(lieu)
            try {
                // A null result stores nothing, so that place stays off the map and the list
                // until the effect runs again and retries it.
                localiser(lieu)?.let { positions[lieu] = it }
            } finally {
                // Also runs when a new parLieu cancels the effect mid-call, so the badge never
                // keeps a place.
                enCours.remove(lieu)
            }
        }
    }

    // Keeps parLieu's order and drops places with no position yet.
    val places = parLieu.mapNotNull { (lieu, liste) ->
        positions[lieu]?.let { SiteCarte(lieu, it, liste) }
    }

    Row(Modifier.fillMaxSize()) {
        // The map takes all width left over by the list column on the right.
        BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
            val densite = LocalDensity.current
            val lPx = with(densite) { maxWidth.toPx() }
            val hPx = with(densite) { maxHeight.toPx() }
            val marge = with(densite) { 24.dp.toPx() }
            // Framed extent in degrees; projeter uses the same width and height values, so they
            // must stay equal to keep markers inside the frame.
            val largeurGeo = 15.0 * COS_LAT
            val hauteurGeo = 9.950000000000003
            // Pixels per degree, the smaller of the two fits so the whole frame fits inside a 24dp
            // margin; for 1000×600 px with a 24 px margin, width gives 952/13.995 ≈ 68.0 and
            // height 552/9.95 ≈ 55.5, so echelle ≈ 55.5.
            val echelle = min((lPx - 2 * marge) / largeurGeo, (hPx - 2 * marge) / hauteurGeo)
            // Centres the framed area; with the numbers above, ox ≈ (1000 − 776.7)/2 ≈ 111.7 and
            // oy ≈ 24.
            val ox = (lPx - largeurGeo * echelle) / 2
            val oy = (hPx - hauteurGeo * echelle) / 2

            // Position à l'écran d'un point (lon, lat), en pixels.
            fun projeter(lon: Double, lat: Double): Offset = Offset(
                (ox + (15.0 / 2 + (lon - LON_C)) * COS_LAT * echelle).toFloat(),
                (oy + (9.950000000000003 / 2 + (LAT_C - lat)) * echelle).toFloat(),
            )

            // Fond de carte ; un clic dans le vide désélectionne.
            Canvas(Modifier.fillMaxSize().clickable { choisi = null }) {
                // The outline gets the same origin and scale as projeter, so it lines up with the
                // markers.
                if (dessiner(GeoCarte.topologie, ox, echelle, oy, this)) return@Canvas

                // Secours : forme approximative si le tracé n'a pas pu être dessiné.
                triaxialFill(ox, echelle, oy, this)
            }

            // Repères par site : puce de la couleur du secteur dominant, taille
            // + nombre de créneaux ; contour rouge si urgent ; clic = sélection.
            places.reversed().forEach { s ->
                val p = projeter(s.position.longitude, s.position.latitude)
                // Sites are composed in reverse, so earlier entries of places end up drawn on top;
                // n is at least 1 because groupBy never makes empty groups.
                val n = s.creneaux.size
                // Marker grows by 5dp per extra slot, capped at four extra: 1 slot gives 18dp, 3
                // give 28dp, 5 or more give 38dp.
                val d = (18 + 5 * min(n - 1, 4)).dp
                // Half of dPx is subtracted below so the marker is centred on the projected point.
                val dPx = with(densite) { d.toPx() }
                // Picks the most frequent sector key, keeping the first group on ties, then passes
                // that group's first raw imputation to couleurSecteur; the "" fallback only
                // applies to an empty list.
                val secteurs = s.creneaux.groupBy { cleSecteur(it.imputation) }.values.maxByOrNull { it.size }?.first()?.imputation ?: ""
                // When urgent, the outer background is red and shows as a 2.5dp ring around the
                // sector colour after the padding.
                val urgent = s.creneaux.any { it.importance == 3 }
                // Mis en avant : choisi (clic) OU en survol.
                val actif = choisi == s.cle || survole == s.cle

                // Le Box est positionné sur le repère (coin haut-gauche à la position projetée).
                Box(
                    modifier = Modifier.offset(
                        x = with(densite) { (p.x - dPx / 2).toDp() },
                        y = with(densite) { (p.y - dPx / 2).toDp() },
                    ),
                ) {
                    // Repère circulaire : anneau blanc (rouge si urgent) autour de
                    // la couleur du secteur, avec ombre.
                    Box(
                        modifier = Modifier
                            .size(d)
                            .shadow(if (actif) 6.dp else 2.dp, CircleShape)
                            .clip(CircleShape)
                            .background(if (urgent) Pro.rouge.fort else Color.White)
                            .padding(2.5.dp)
                            .clip(CircleShape)
                            .background(couleurSecteur(secteurs))
                            .pointerHoverIcon(PointerIcon.Hand)
                            .clickable { choisi = s.cle },
                        contentAlignment = Alignment.Center,
                    ) {
                        // A single slot shows a plain dot; larger groups show their count.
                        if (n > 1) Text(n.toString(), color = Color.White, fontSize = 10.5.sp, fontWeight = FontWeight.Black)
                    }
                }
                // Libellé à droite du repère.
                val taille = if (actif) 12.sp else 10.5.sp
                val poids = if (actif) FontWeight.Bold else FontWeight.SemiBold
                val couleur = if (actif) Pro.texte else Color(0xFF334155)
                // The caption starts 3 px right of the marker edge and 8 px above its centre, in
                // raw pixels rather than dp.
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
                    fontSize = taille, fontWeight = poids, color = couleur, maxLines = 1,
                )
            }

            // Légende : une ligne par secteur d'imputation (couleur = secteur)
            val presents = colonnes.filter { col -> creneaux.any { cleSecteur(it.imputation) == col.first } }
            // Only colonnes with at least one matching slot are listed, in colonnes' order; counts
            // cover all creneaux, including places not yet located.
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
                        val nb = creneaux.count { cleSecteur(it.imputation) == cle }
                        Text("$nom ($nb)", fontSize = 11.sp, color = Pro.texte)
                    }
                }
                // The urgent key is always shown, even when no slot is urgent.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Mini visuel cohérent : un cercle rouge derrière le cercle blanc.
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
                // The badge shows while any label is still being located.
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

        // Liste des sites localisés : un clic sélectionne le site sur la carte,
        // puis un clic sur un créneau l'ouvre.
        Column(
            Modifier.fillMaxHeight().padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Same order as places but not reversed, and only located sites, so the list grows as
            // positions arrive.
            for (s in places) {
                Text(
                    "${libelleSecteur(s.position.nom)} (${s.creneaux.size})",
                    modifier = Modifier.clickable { choisi = s.cle }.padding(4.dp),
                    fontSize = 12.sp,
                    fontWeight = if (choisi == s.cle) FontWeight.Bold else FontWeight.Normal,
                    color = Pro.texte,
                )
                // Only the selected site expands; each line shows a slot's imputation and a click
                // hands that slot to onOuvrir.
                if (choisi == s.cle) {
                    for (cr in s.creneaux) {
                        Text(
                            "${cr.imputation}",
                            modifier = Modifier.clickable { onOuvrir(cr) }.padding(start = 12.dp),
                            fontSize = 11.sp,
                            color = Pro.texte2,
                        )
                    }
                }
            }
        }
    }
}
