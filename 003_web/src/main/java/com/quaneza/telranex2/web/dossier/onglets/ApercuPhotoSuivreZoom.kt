/*
 * Turns mouse-wheel events into zoom steps around the pointer, passing the factor and the position
 * from depuisCentre to zoomer along with the shared state.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.IntSize

/** Zoom à la molette, centré sur la position du pointeur. */
internal suspend fun AwaitPointerEventScope.suivreZoom(
    echelle: MutableState<Float>, miniature: ImageBitmap, image: State<ImageBitmap?>,
    taille: MutableState<IntSize>, angleActuel: State<Float>, decalage: MutableState<Offset>,
) {
    // There is no exit from this loop, so it never returns normally and runs as long as its
    // coroutine does.
    while (true) {
        val ev = awaitPointerEvent()
        if (ev.type != PointerEventType.Scroll) continue
        val c = ev.changes.first()
        val dy = c.scrollDelta.y
        if (dy != 0f) {
            zoomer(echelle, miniature, image, taille, angleActuel, decalage,
                if (dy < 0) 1.15f else 1f / 1.15f, depuisCentre(taille, c.position))
            // The change is consumed so that other scroll handlers do not also act on the same
            // wheel step.
            c.consume()
        }
    }
}
