/*
 * Shows one photo in a large pannable, zoomable view with a floating toolbar and a status line
 * underneath. The thumbnail is decoded right away, and the full-size bitmap is decoded off the
 * main thread once `hd` is `Disponible`; the full-size image replaces the thumbnail as soon as it
 * exists. Scale and offset are kept per photo id, and the box size comes from measuring. The
 * wheel, pinch and drag, double-tap and toolbar handlers all change that shared state through the
 * same `apercuPhoto*` helpers, so they stay consistent with one another. Nothing is drawn until
 * the box has been measured.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.FitScreen
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Rotate90DegreesCw
import androidx.compose.material.icons.outlined.WidthFull
import androidx.compose.material.icons.outlined.ZoomIn
import androidx.compose.material.icons.outlined.ZoomOut
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.Fichier
import com.quaneza.telranex2.presentation.PhotoHd
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.components.VBoutonIcone
import com.quaneza.telranex2.web.components.rememberImageBase64
import com.quaneza.telranex2.web.theme.VColors
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Aperçu grand format : molette ou pincement = zoom, glisser = déplacement
 * borné, double-clic = zoom (ou retour à la pleine largeur si déjà zoomé),
 * pivotement visuel, et barre d'outils flottante.
 */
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
        value = disponible?.let { withContext(Dispatchers.Default) { it.bitmap } }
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
                                    apercuPhotoZoomer(echelle, miniature, image, taille, angleActuel, decalage, if (defilement < 0f) 1.1f else 1f / 1.1f, apercuPhotoDepuisCentre(taille, change.position))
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
                        if (zoom != 1f) apercuPhotoZoomer(echelle, miniature, image, taille, angleActuel, decalage, zoom, apercuPhotoDepuisCentre(taille, centre))
                        // Runs on every move, even a pure drag where `zoom` is 1; the pan is added
                        // after any zoom and then bounded at the new scale.
                        decalage.value = apercuPhotoBorner(miniature, image, taille, angleActuel, decalage.value + deplacement, echelle.value)
                    }
                }
                .pointerInput(f.id) {
                    // Double-clic : zoom 2,5x au point visé, ou retour à la
                    // pleine largeur si déjà zoomé.
                    detectTapGestures(onDoubleTap = { p ->
                        if (echelle.value == 1f) apercuPhotoZoomer(echelle, miniature, image, taille, angleActuel, decalage, 2.5f, apercuPhotoDepuisCentre(taille, p))
                        else apercuPhotoPleineLargeur(echelle, decalage)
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
                val v = apercuPhotoVue(miniature, image, taille, angleActuel)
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
                Icon(Icons.Outlined.Image, null, Modifier.size(260.dp).rotate(angle), tint = VColors.BordureClaire)
            }
            // The spinner shows while nothing full-size is decoded and the state is absent,
            // loading, or `Disponible` but still decoding; an error state shows none.
            if (image.value == null && (hd == null || hd is PhotoHd.Chargement || hd is PhotoHd.Disponible)) {
                CircularProgressIndicator(color = VColors.Rose)
            }

            // Barre d'outils flottante.
            Row(
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 10.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(VColors.Panneau.copy(alpha = 0.92f))
                    .border(1.dp, VColors.Bordure, RoundedCornerShape(10.dp))
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Zooming by 1.5 takes 100 % to 150 %, then to 225 %; one step out from 225 %
                // returns to 150 %.
                VBoutonIcone(Icons.Outlined.ZoomOut, { apercuPhotoZoomer(echelle, miniature, image, taille, angleActuel, decalage, 1f / 1.5f) }, couleur = VColors.Rose, description = "Dézoomer")
                // The scale as a rounded percentage, for example 2.5 shows as "250 %".
                Text(
                    "${(echelle.value * 100).roundToInt()} %",
                    color = VColors.Encre,
                    fontSize = 13.sp,
                    modifier = Modifier.width(52.dp),
                    textAlign = TextAlign.Center,
                )
                VBoutonIcone(Icons.Outlined.ZoomIn, { apercuPhotoZoomer(echelle, miniature, image, taille, angleActuel, decalage, 1.5f) }, couleur = VColors.Rose, description = "Zoomer")
                // Turning also resets zoom and pan, so an offset bounded for the old orientation
                // is not carried over.
                VBoutonIcone(Icons.Outlined.Rotate90DegreesCw, {
                    onPivoter()
                    apercuPhotoPleineLargeur(echelle, decalage)
                }, couleur = VColors.Rose, description = "Pivoter")
                VBoutonIcone(
                    Icons.Outlined.WidthFull,
                    { apercuPhotoPleineLargeur(echelle, decalage) },
                    couleur = VColors.Rose,
                    description = "Pleine largeur",
                )
                // Unlike the full-width reset, fitting the whole photo needs the image and box
                // size, so it receives the same inputs as the zoom helper.
                VBoutonIcone(
                    Icons.Outlined.FitScreen,
                    { apercuPhotoVueEntiere(miniature, image, taille, angleActuel, echelle, decalage) },
                    couleur = VColors.Rose,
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
                    couleur = VColors.Bleu,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // Branch 1 casts `hd` to `PhotoHd.Erreur`, so `siteIndex` must return 1 only for that
        // state, or the cast throws.
        when (siteIndex(hd, 0)) {
            0 -> Text("Photo en pleine taille indisponible sur mypresto : miniature agrandie.", color = VColors.EncreDouce, fontSize = 13.sp)
            1 -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Photo en pleine taille non chargée : ${(hd as PhotoHd.Erreur).message}", color = VColors.RougeVif, fontSize = 13.sp)
                Spacer(Modifier.width(12.dp))
                VBouton(
                    texte = "Réessayer",
                    onClick = onReessayer,
                )
            }
            // While loading, this text replaces the usage hint, which shows only in the remaining
            // cases.
            2 -> Text("Chargement de la photo…", color = VColors.EncreDouce, fontSize = 13.sp)
            else -> Text(
                "Molette ou pincement pour zoomer · glisser pour se déplacer · " +
                    "double-clic pour zoomer / revenir à la pleine largeur",
                color = VColors.EncreDouce,
                fontSize = 12.sp,
            )
        }
    }
}
