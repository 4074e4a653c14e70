/*
 * Computes zoom and pan for a photo shown in a view that may be turned by quarter turns. vue gives
 * the photo size at the view width. echelleEntiere derives from it the scale that fits the whole
 * photo, and borner clamps an offset to the photo's overflow. pleineLargeur, vueEntiere and zoomer
 * write the shared scale and offset states using these.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntSize
import kotlin.math.max
import kotlin.math.roundToInt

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
        .coerceIn(echelleEntiere(miniature, image, taille, angleActuel), 8f)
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
