/*
 * One encoded photo is decoded with Skia, then either returned as it is or redrawn once onto a
 * smaller raster surface. That surface's snapshot becomes the result.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import kotlin.math.roundToInt
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface

/**
 * Décode une photo (JPEG/PNG), la réduit si besoin à un grand côté maxi
 * ([coteMax], défaut 2000 px) et la renvoie en [ImageBitmap].
 * Null si illisible (pas d'exception qui remonte).
 */
fun decoderPhoto(octets: ByteArray, coteMax: Int = 2000): ImageBitmap? {
    // Only decoding is guarded, and a failure returns null before any scaling.
    val source = try {
        Image.makeFromEncoded(octets)
    } catch (_: Throwable) {
        return null
    }
    // The scale is capped at 1, so photos are never enlarged: 4000×3000 with coteMax 2000 gives
    // 2000/4000 = 0.5, while 1200×800 gives 1.
    val echelle = minOf(1f, coteMax.toFloat() / maxOf(source.width, source.height))
    // Photos already within the limit skip the surface and keep their original pixels.
    if (echelle == 1f) return source.toComposeImageBitmap()

    // Rounding can reach 0 for a very thin image, for example 5000×1 at 0.4 gives 0.4 → 0, so each
    // side is forced to at least 1 px.
    val w = (source.width * echelle).roundToInt().coerceAtLeast(1)
    val h = (source.height * echelle).roundToInt().coerceAtLeast(1)
    val surface = Surface.makeRasterN32Premul(w, h)
    // The whole source rectangle is stretched into the whole target rectangle with Mitchell cubic
    // sampling. Both sides use the same scale, so the aspect ratio is kept.
    surface.canvas.drawImageRect(
        source,
        Rect.makeWH(source.width.toFloat(), source.height.toFloat()),
        Rect.makeWH(w.toFloat(), h.toFloat()),
        SamplingMode.MITCHELL,
        null,
        true
    )
    source.close()
    val snapshot = surface.makeImageSnapshot()
    surface.close()
    val bitmap = snapshot.toComposeImageBitmap()
    snapshot.close()
    return bitmap
}
