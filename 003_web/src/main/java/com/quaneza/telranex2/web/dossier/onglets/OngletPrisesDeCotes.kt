/*
 * Shows a dossier's photo tab, which picks between a spinner, an error with a retry button, or the
 * loaded view based on the load state. When loaded, three thumbnail grids (sketches,
 * post-intervention, reception) share one rotation map, the caller's set of selected ids and one
 * zoom lambda. Clicking a thumbnail makes it the preview and asks the caller for its
 * high-resolution image through onAfficherPhoto. That image comes back later through photoHd and
 * is used only when its idPhoto matches the previewed file. The two action buttons do nothing yet
 * except send a message through onMessage.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaneza.telranex2.model.Fichier
import com.quaneza.telranex2.model.PrisesDeCotes
import com.quaneza.telranex2.presentation.Chargement
import com.quaneza.telranex2.presentation.PhotoHd
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.theme.VColors
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.FitScreen
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Rotate90DegreesCw
import androidx.compose.material.icons.outlined.WidthFull
import androidx.compose.material.icons.outlined.ZoomIn
import androidx.compose.material.icons.outlined.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.components.VBoutonIcone
import com.quaneza.telranex2.web.components.rememberImageBase64
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.clickable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.style.TextOverflow
import com.quaneza.telranex2.web.components.VInterrupteur
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Size
import kotlin.math.max

/**
 * Prises de cotes / Photos — grille de vignettes par catégorie (croquis, post-intervention, réception),
 * sélection, rotation, aperçu haute résolution.
 * Les boutons (à venir) : transformation en justificatif, impression.
 *
 * Le zoom d'une vignette est délégué à [onAfficherPhoto] ; le résultat arrive ensuite via [photoHd].
 *
 * - [photosActivees] : ids retenus (checkbox OUI) ; [onBasculerPhoto] bascule la sélection d'une photo.
 */
@Composable
fun OngletPrisesDeCotes(
    cotes: PrisesDeCotes,
    chargement: Chargement,
    onRecharger: () -> Unit,
    photosActivees: Set<Long>,
    onBasculerPhoto: (Long, Boolean) -> Unit,
    photoHd: PhotoHd?,
    onAfficherPhoto: (Long) -> Unit,
    onOuvrirPhoto: (ByteArray, Long) -> Unit,
    onMessage: (String) -> Unit,
) {
    // NonCharge and EnCours share the same spinner, so a tab whose loading has not been started
    // looks the same as one that is loading.
    when (chargement) {
        Chargement.NonCharge,
        Chargement.EnCours -> Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(color = VColors.rose)
            Spacer(Modifier.height(12.dp))
            Text("Chargement des photos…", color = VColors.encreDouce)
        }

        is Chargement.Erreur -> Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The retry button only calls onRecharger, so this screen changes only when the caller
            // moves chargement to another state.
            Text("Les photos n'ont pas pu être chargées : ${chargement.message}", color = VColors.rougeVif)
            Spacer(Modifier.height(12.dp))
            VBouton("Réessayer", onRecharger)
        }

        // The preview and rotation state are remembered inside this branch only, so they are
        // forgotten whenever chargement leaves Charge, for example during a reload.
        Chargement.Charge -> {
            // Vignette cliquée : son aperçu en grand s'affiche dans la zone de droite.
            var apercu by remember { mutableStateOf<Fichier?>(null) }
            // The preview is set before the high-resolution request is sent, so it appears at
            // once, with photoHd treated as absent until a result with the same id arrives.
            val zoom: (Fichier) -> Unit = { f ->
                apercu = f
                onAfficherPhoto(f.id)
            }
            // Rotations en cours d'affichage (id → degrés), pour montrer le quart de tour immédiatement.
            val rotations = remember { mutableStateMapOf<Long, Int>() }
            // Grilles de photos (5 colonnes) à gauche · trait · photo zoomée à droite, sous les boutons.
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The grid column has a fixed width of 600 dp and its own scroll state, so
                // scrolling the grids never moves the preview pane.
                Column(
                    Modifier
                        .width(600.dp)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState())
                        .padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // All three grids get 5 columns, the same rotations map, the same selection
                    // set and the same callbacks, so a photo's selection and rotation override are
                    // the same whichever grid it is in.
                    GrillePhotos(cotes.croquis, 5, rotations, photosActivees, onBasculerPhoto, zoom)
                    Text(
                        "Photo(s) post intervention",
                        color = VColors.rose,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 20.dp),
                    )
                    GrillePhotos(cotes.photosPostIntervention, 5, rotations, photosActivees, onBasculerPhoto, zoom)
                    Text(
                        "Photo(s) de réception de chantier",
                        color = VColors.orangeTitre,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 20.dp),
                    )
                    GrillePhotos(cotes.photosReception, 5, rotations, photosActivees, onBasculerPhoto, zoom)
                }
                // A 1 dp box filled with the background colour acts as the vertical divider.
                Box(Modifier.width(1.dp).fillMaxHeight().background(VColors.fond)) // trait vertical
                // weight(1f) gives this pane all the width left after the 600 dp column and the
                // divider.
                Box(
                    Modifier.weight(1f).fillMaxHeight().padding(8.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Barre de boutons en haut (à venir) : transformer · imprimer.
                    VBouton(
                        "Transformer en justif.",
                        onClick = {
                            onMessage(
                                "Transformer en justif. : à venir (${photosActivees.size} photo(s) sur OUI)",
                            )
                        },
                        modifier = Modifier.align(Alignment.TopStart),
                        icone = Icons.AutoMirrored.Outlined.ReceiptLong,
                        VColors.bleu,
                        VColors.bleu,
                    )
                    // Both buttons share the Box's top row, one aligned at TopStart and the other
                    // at TopEnd, and the 48 dp top padding on the preview keeps it below them.
                    VBouton(
                        "Imprimer",
                        onClick = { onMessage("Impression : à venir") },
                        modifier = Modifier.align(Alignment.TopEnd),
                        icone = Icons.Filled.Print,
                        VColors.vert,
                        VColors.vert,
                    )
                    // Aperçu de la vignette cliquée, sous les boutons.
                    apercu?.let { f ->
                        val hd = photoHd?.takeIf { it.idPhoto == f.id }
                        // A local override in rotations takes priority over the file's stored
                        // rotation. For example, with f.rotation = 270 and no override, the
                        // preview uses 270f.
                        val degresEnCours = (rotations[f.id] ?: f.rotation).toFloat()
                        // onPivoter adds a quarter turn to the current value and wraps at 360:
                        // starting from 270, the first tap stores (270 + 90) % 360 = 0 and the
                        // next tap stores 90. Only the local map changes. onReessayer asks for the
                        // HD image again, and onOuvrir passes the JPEG bytes and the file id to
                        // the caller.
                        ApercuPhoto(
                            f = f,
                            hd = hd,
                            angle = degresEnCours,
                            modifier = Modifier.fillMaxSize().padding(top = 48.dp),
                            onReessayer = { onAfficherPhoto(f.id) },
                            onOuvrir = { jpeg -> onOuvrirPhoto(jpeg, f.id) },
                            onPivoter = { rotations[f.id] = ((rotations[f.id] ?: f.rotation) + 90) % 360 },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Grille de vignettes sur [colonnes] colonnes ; un emplacement vide (null) garde sa place.
 * La rotation affichée est celle de [rotations] si l'utilisateur a pivoté la photo.
 */
@Composable
private fun GrillePhotos(
    fichiers: List<Fichier?>,
    colonnes: Int,
    rotations: SnapshotStateMap<Long, Int>,
    photosActivees: Set<Long>,
    onBasculerPhoto: (Long, Boolean) -> Unit,
    onZoom: (Fichier) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        fichiers.chunked(colonnes).forEach { rang ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                rang.forEach { photo ->
                    Vignette(
                        photo = photo,
                        rotation = photo?.let { rotations[it.id] ?: it.rotation } ?: 0,
                        onZoom = { photo?.let(onZoom) },
                        activee = photo != null && photo.id in photosActivees,
                        onActivee = { a -> photo?.let { onBasculerPhoto(it.id, a) } },
                    )
                }
            }
        }
    }
}

/** Limite du zoom cumulé de l'aperçu. */
private const val ZOOM_MAX = 8f

/*
 * Shows one photo in a large pannable, zoomable view with a floating toolbar and a status line
 * underneath. The thumbnail is decoded right away, and the full-size bitmap is decoded off the
 * main thread once `hd` is `Disponible`; the full-size image replaces the thumbnail as soon as it
 * exists. Scale and offset are kept per photo id, and the box size comes from measuring. The
 * wheel, pinch and drag, double-tap and toolbar handlers all change that shared state through the
 * same zoom helpers (zoomer, borner, vue…), so they stay consistent with one another. Nothing is drawn until
 * the box has been measured.
 */
/**
 * Aperçu grand format : molette ou pincement = zoom, glisser = déplacement
 * borné, double-clic = zoom (ou retour à la pleine largeur si déjà zoomé),
 * pivotement visuel, et barre d'outils flottante.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ApercuPhoto(
    f: Fichier,
    hd: PhotoHd?,
    angle: Float,
    modifier: Modifier,
    onReessayer: () -> Unit,
    onOuvrir: (ByteArray) -> Unit,
    onPivoter: () -> Unit,
) {
    // Decoded thumbnail; it is the fallback shown while the full-size bitmap is missing or
    // unavailable.
    val miniature = rememberImageBase64(f.miniatureBase64)
    // Décodage de la photo en pleine taille hors du thread de rendu.
    val image = produceState<ImageBitmap?>(null, hd) {
        val disponible = hd as? PhotoHd.Disponible
        value = disponible?.let { withContext(Dispatchers.Default) { decoderImage(it) } }
    }

    // Échelle et décalage remis à zéro à chaque changement de photo.
    val echelle = remember(f.id) { mutableStateOf(1f) }
    val decalage = remember(f.id) { mutableStateOf(Offset.Zero) }
    // Not keyed on the photo id, because the box size does not depend on which photo is shown; it
    // stays `IntSize.Zero` until the first measure.
    val taille = remember { mutableStateOf(IntSize.Zero) }

    // Angle courant lu par les gestionnaires de gestes, lancés une fois par photo.
    val angleActuel = rememberUpdatedState(angle)

    // The photo box takes `weight(1f)`, so the toolbar overlay and the status text below always
    // keep their own height.
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // The three `pointerInput` blocks are keyed on `f.id`, so they restart with each photo and
        // capture the fresh `echelle` and `decalage` state objects remembered for that id.
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .clipToBounds()
                .onSizeChanged { taille.value = it }
                .pointerInput(f.id) {
                    // Molette : zoom centré sur le pointeur.
                    awaitPointerEventScope {
                        // The loop only ends when the `pointerInput` coroutine is cancelled, which
                        // happens on a photo change or when the view leaves the composition.
                        while (true) {
                            val evenement = awaitPointerEvent()
                            // Only scroll events are handled here; presses and drags stay
                            // unconsumed so the transform and tap detectors still receive them.
                            if (evenement.type == PointerEventType.Scroll) {
                                val change = evenement.changes.first()
                                val defilement = change.scrollDelta.y
                                // A purely horizontal scroll has zero `y` delta and is ignored.
                                if (defilement != 0f) {
                                    // Wheel up (negative delta) multiplies the scale by 1.1 and
                                    // wheel down by 1/1.1, so two notches up give 1.21 and one
                                    // notch down returns to 1.1.
                                    zoomer(echelle, miniature, image, taille, angleActuel, decalage, if (defilement < 0f) 1.1f else 1f / 1.1f, depuisCentre(taille, change.position))
                                    // Consuming the change keeps an enclosing scrollable from also
                                    // scrolling.
                                    change.consume()
                                }
                            }
                        }
                    }
                }
                .pointerInput(f.id) {
                    // The rotation argument is ignored, so a twisting pinch never rotates the
                    // photo; rotation only comes from the toolbar.
                    detectTransformGestures { centre, deplacement, zoom, _ ->
                        if (zoom != 1f) zoomer(echelle, miniature, image, taille, angleActuel, decalage, zoom, depuisCentre(taille, centre))
                        // Runs on every move, even a pure drag where `zoom` is 1; the pan is added
                        // after any zoom and then bounded at the new scale.
                        decalage.value = borner(miniature, image, taille, angleActuel, decalage.value + deplacement, echelle.value)
                    }
                }
                .pointerInput(f.id) {
                    // Double-clic : zoom 2,5x au point visé, ou retour à la
                    // pleine largeur si déjà zoomé.
                    detectTapGestures(onDoubleTap = { p ->
                        if (echelle.value == 1f) zoomer(echelle, miniature, image, taille, angleActuel, decalage, 2.5f, depuisCentre(taille, p))
                        else pleineLargeur(echelle, decalage)
                    })
                },
            contentAlignment = Alignment.Center,
        ) {
            // The full-size image wins once it is decoded.
            val affichee = image.value ?: miniature
            // Drawing waits for a real box size, because the view size is derived from `taille`;
            // until then the placeholder icon shows.
            if (affichee != null && taille.value != IntSize.Zero) {
                // Un quart de tour sur deux échange largeur et hauteur.
                val quart = (angle / 90f).roundToInt() % 2 != 0
                // `(angle / 90f).roundToInt() % 2` is 1 for 90° and 270°, 0 for 180°, and -1 for
                // -90°, which still counts as a quarter turn.
                val v = vue(miniature, image, taille, angleActuel)
                // `rotationZ` is applied after layout, so the layout box is sized before rotation:
                // for an 800×600 view at 90°, it is laid out at 600×800 and appears as 800×600
                // once rotated.
                val (lPx, hPx) = if (quart) v.height to v.width else v.width to v.height
                val densite = LocalDensity.current
                // `requiredSize` ignores the parent constraints, so the computed size is not
                // clamped, and `FillBounds` stretches the bitmap to exactly that size.
                Image(
                    bitmap = affichee,
                    contentDescription = "Photo ${f.id}",
                    modifier = Modifier.requiredSize(
                        with(densite) { lPx.toDp() },
                        with(densite) { hPx.toDp() },
                    ).graphicsLayer {
                        // Zoom, pan and rotation are all applied in the graphics layer, so
                        // changing them never re-measures the layout; the state read inside this
                        // block only redraws the layer.
                        rotationZ = angle
                        scaleX = echelle.value
                        scaleY = echelle.value
                        translationX = decalage.value.x
                        translationY = decalage.value.y
                    },
                    contentScale = ContentScale.FillBounds,
                    filterQuality = FilterQuality.High,
                )
            } else {
                // The placeholder is rotated as well, so turning the photo gives visible feedback
                // even before any image exists.
                Icon(Icons.Outlined.Image, null, Modifier.size(260.dp).rotate(angle), tint = VColors.bordureClaire)
            }
            // The spinner shows while nothing full-size is decoded and the state is absent,
            // loading, or `Disponible` but still decoding; an error state shows none.
            if (image.value == null && (hd == null || hd is PhotoHd.Chargement || hd is PhotoHd.Disponible)) {
                CircularProgressIndicator(color = VColors.rose)
            }

            // Barre d'outils flottante ; passe à la ligne quand l'aperçu est étroit.
            FlowRow(
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 10.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(VColors.panneau.copy(alpha = 0.92f))
                    .border(1.dp, VColors.bordure, RoundedCornerShape(10.dp))
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Zooming by 1.5 takes 100 % to 150 %, then to 225 %; one step out from 225 %
                // returns to 150 %.
                VBoutonIcone(Icons.Outlined.ZoomOut, { zoomer(echelle, miniature, image, taille, angleActuel, decalage, 1f / 1.5f) }, couleur = VColors.rose, description = "Dézoomer")
                // The scale as a rounded percentage, for example 2.5 shows as "250 %".
                Text(
                    "${(echelle.value * 100).roundToInt()} %",
                    color = VColors.encre,
                    fontSize = 13.sp,
                    modifier = Modifier.width(52.dp),
                    textAlign = TextAlign.Center,
                )
                VBoutonIcone(Icons.Outlined.ZoomIn, { zoomer(echelle, miniature, image, taille, angleActuel, decalage, 1.5f) }, couleur = VColors.rose, description = "Zoomer")
                // Turning also resets zoom and pan, so an offset bounded for the old orientation
                // is not carried over.
                VBoutonIcone(Icons.Outlined.Rotate90DegreesCw, {
                    onPivoter()
                    pleineLargeur(echelle, decalage)
                }, couleur = VColors.rose, description = "Pivoter")
                VBoutonIcone(
                    Icons.Outlined.WidthFull,
                    { pleineLargeur(echelle, decalage) },
                    couleur = VColors.rose,
                    description = "Pleine largeur",
                )
                // Unlike the full-width reset, fitting the whole photo needs the image and box
                // size, so it receives the same inputs as the zoom helper.
                VBoutonIcone(
                    Icons.Outlined.FitScreen,
                    { vueEntiere(miniature, image, taille, angleActuel, echelle, decalage) },
                    couleur = VColors.rose,
                    description = "Photo entière",
                )
                // The raw JPEG exists only in the `Disponible` state; otherwise the button is
                // disabled, and its click also does nothing on null.
                val jpeg = (hd as? PhotoHd.Disponible)?.jpeg
                VBouton(
                    "Ouvrir",
                    onClick = { jpeg?.let(onOuvrir) },
                    actif = jpeg != null,
                    icone = Icons.AutoMirrored.Outlined.OpenInNew,
                    couleur = VColors.bleu,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // The smart cast in the Erreur branch gives its message; the other states pick their text.
        when (hd) {
            is PhotoHd.Absente -> Text("Photo en pleine taille indisponible sur mypresto : miniature agrandie.", color = VColors.encreDouce, fontSize = 13.sp)
            is PhotoHd.Erreur -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Photo en pleine taille non chargée : ${hd.message}", color = VColors.rougeVif, fontSize = 13.sp)
                Spacer(Modifier.width(12.dp))
                VBouton(
                    texte = "Réessayer",
                    onClick = onReessayer,
                )
            }
            // While loading, this text replaces the usage hint, which shows only in the remaining
            // cases.
            is PhotoHd.Chargement -> Text("Chargement de la photo…", color = VColors.encreDouce, fontSize = 13.sp)
            else -> Text(
                "Molette ou pincement pour zoomer · glisser pour se déplacer · " +
                    "double-clic pour zoomer / revenir à la pleine largeur",
                color = VColors.encreDouce,
                fontSize = 12.sp,
            )
        }
    }
}

/*
 * Draws one photo card for the prises de cotes tab: a fixed-width framed column holding an image
 * area above an activation switch. Whether a photo is present decides every branch: the border and
 * tint colours, whether the image area responds to clicks, what is drawn inside it, and whether
 * the switch is enabled. The caller holds the activation state and the rotation, and the card only
 * reports zoom clicks and switch changes through its callbacks.
 */
// Vignette of the onglet: a framed card that shows the photo thumbnail, or a placeholder,
// with a zoom tap area and an activation switch.
@Composable
private fun Vignette(
    photo: Fichier?,
    rotation: Int,
    onZoom: () -> Unit,
    activee: Boolean,
    onActivee: (Boolean) -> Unit,
) {
    // The same shape serves for clipping and for the border, so the background and the outline
    // follow the same rounded corners.
    val forme = RoundedCornerShape(12.dp)
    // The card is always 106 dp wide; a photo gives it a 40% rose border, otherwise it gets the
    // neutral border colour.
    Column(
        modifier =
            Modifier
                .width(106.dp)
                .clip(forme)
                .background(VColors.panneau)
                .border(1.dp, if (photo != null) VColors.rose.copy(alpha = 0.4f) else VColors.bordure, forme),
    ) {
        // The image area is 118 dp tall across the full card width, with a faint 8% rose wash only
        // when a photo exists.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(118.dp)
                    .background(if (photo != null) VColors.rose.copy(alpha = 0.08f) else Color.Transparent)
                    .then(
                        if (photo != null) {
                            // Only with a photo does the area show a hand cursor and call onZoom
                            // on click.
                            Modifier
                                .pointerHoverIcon(PointerIcon.Hand)
                                .clickable(onClick = onZoom)
                        } else {
                            // An empty Modifier leaves the chain unchanged, so an empty card
                            // cannot be clicked.
                            Modifier
                        },
                    ),
            contentAlignment = Alignment.Center,
        ) {
            // With no photo, the let call gives null and no decoding is attempted.
            val image = photo?.let { rememberImageBase64(it.miniatureBase64) }
            when {
                // Crop fills the whole area, and rotation is applied in degrees, so 90 gives a
                // quarter turn.
                image != null ->
                    Image(
                        bitmap = image,
                        contentDescription = "Photo ${photo.id}",
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .rotate(rotation.toFloat()),
                        contentScale = ContentScale.Crop,
                    )
                // This branch is reached when a photo exists but no bitmap came back; with no
                // photo, neither branch matches and the area stays blank.
                photo != null ->
                    // Miniature indisponible : on nomme l'image pour qu'elle reste reperable.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The icon takes the same rotation, so the placeholder still shows how the
                        // photo is turned.
                        Icon(
                            Icons.Outlined.Image,
                            contentDescription = null,
                            modifier =
                                Modifier
                                    .size(48.dp)
                                    .rotate(rotation.toFloat()),
                            tint = VColors.rose,
                        )
                        // The name wraps to at most two lines and ends in an ellipsis, so long
                        // names cannot push the card taller.
                        Text(
                            photo.nom,
                            modifier = Modifier.padding(horizontal = 4.dp),
                            color = VColors.encreDouce,
                            fontSize = 10.sp,
                            textAlign = TextAlign.Center,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                        )
                    }
            }
        }
        Spacer(Modifier.height(6.dp))
        // The switch is disabled without a photo, so activation can only be toggled for a real
        // photo; it always shows activee and reports changes through onActivee.
        VInterrupteur(
            droiteActive = activee,
            onChange = onActivee,
            actif = photo != null,
            modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 6.dp),
            largeurSegment = 46.dp,
        )
    }
}

/*
 * Computes zoom and pan for a photo shown in a view that may be turned by quarter turns. vue gives
 * the photo size at the view width. echelleEntiere derives from it the scale that fits the whole
 * photo, and borner clamps an offset to the photo's overflow. pleineLargeur, vueEntiere and zoomer
 * write the shared scale and offset states using these.
 */
// Taille de la photo affichée à la largeur de la vue, selon le quart de tour en cours ;
// sans image ni miniature, c'est la taille de la vue elle-même
private fun vue(
    miniature: ImageBitmap?,
    image: State<ImageBitmap?>,
    taille: MutableState<IntSize>,
    angleActuel: State<Float>
): Size {
    // The full image takes precedence over the thumbnail.
    val matériel = image.value ?: miniature
        ?: return Size(taille.value.width.toFloat(), taille.value.height.toFloat())
    // Only odd quarter turns swap the sides: 90 or -90 give 1 or -1, while 180 gives 2.
    val surLeCôté = (angleActuel.value / 90f).roundToInt() % 2 != 0
    val ratio = matériel.width.toFloat() / matériel.height
    val ratioVu = if (surLeCôté) 1f / ratio else ratio
    // For example, a 1000 wide view and a 4000x3000 photo give a height of 750, or 1333 when
    // turned.
    return Size(taille.value.width.toFloat(), taille.value.width / ratioVu)
}

// Échelle qui fait tenir toute la photo dans la hauteur de la vue, sans jamais l'agrandir
private fun echelleEntiere(
    miniature: ImageBitmap?,
    image: State<ImageBitmap?>,
    taille: MutableState<IntSize>,
    angleActuel: State<Float>
): Float {
    val s = vue(miniature, image, taille, angleActuel)
    // With a view height of 800 and a photo height of 1333, the scale is about 0.6.
    return if (s.height <= 0f) 1f else minOf(1f, taille.value.height.toFloat() / s.height)
}

// Limite le décalage au dépassement de la photo mise à l'échelle hors de la vue
private fun borner(
    miniature: ImageBitmap?,
    image: State<ImageBitmap?>,
    taille: MutableState<IntSize>,
    angleActuel: State<Float>,
    o: Offset,
    e: Float
): Offset {
    val size = vue(miniature, image, taille, angleActuel)
    // Half the overflow on each side: a width of 1000 at scale 2 allows ±500.
    val mx = max(0f, (size.width * e - taille.value.width) / 2f)
    val my = max(0f, (size.height * e - taille.value.height) / 2f)
    return Offset(o.x.coerceIn(-mx, mx), o.y.coerceIn(-my, my))
}

// Photo à la largeur de la vue, centrée
private fun pleineLargeur(echelle: MutableState<Float>, decalage: MutableState<Offset>) {
    echelle.value = 1f
    decalage.value = Offset.Zero
}

// Photo entière dans la vue, centrée
private fun vueEntiere(
    miniature: ImageBitmap?,
    image: State<ImageBitmap?>,
    taille: MutableState<IntSize>,
    angleActuel: State<Float>,
    echelle: MutableState<Float>,
    decalage: MutableState<Offset>
) {
    echelle.value = echelleEntiere(miniature, image, taille, angleActuel)
    decalage.value = Offset.Zero
}

// Zoom entre l'échelle entière et 8x, autour du point donné
private fun zoomer(
    echelle: MutableState<Float>,
    miniature: ImageBitmap?,
    image: State<ImageBitmap?>,
    taille: MutableState<IntSize>,
    angleActuel: State<Float>,
    decalage: MutableState<Offset>,
    facteur: Float,
    autour: Offset = Offset.Zero
) {
    val nouvelle = (echelle.value * facteur)
        .coerceIn(echelleEntiere(miniature, image, taille, angleActuel), ZOOM_MAX)
    // la touche reste sous les doigts quel que soit le niveau de zoom
    val f = nouvelle / echelle.value
    // The point under `autour` keeps its screen position once the offset is scaled by f.
    decalage.value = borner(
        miniature, image, taille, angleActuel,
        autour - (autour - decalage.value) * f,
        nouvelle
    )
    // Written last, because f above needs the old scale.
    echelle.value = nouvelle
}

// Position du pointeur rapportée au centre de la vue, repère du zoom et du décalage
private fun depuisCentre(taille: MutableState<IntSize>, position: Offset): Offset =
    Offset(position.x - taille.value.width / 2f, position.y - taille.value.height / 2f)
