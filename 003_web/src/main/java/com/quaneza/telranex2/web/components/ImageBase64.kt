/*
 * Base64 text becomes an ImageBitmap through one pure decoder. The composable wrapper only caches
 * that decoder's result for each string, so both functions share the same null-on-failure rule.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import kotlin.io.encoding.Base64
import org.jetbrains.skia.Image

/**
 * Décode une image Base64 (PNG/JPEG) en [ImageBitmap] affichable.
 * Null si vide ou illisible. Décodage Skiko synchrone → utilisé dans `remember`
 * pour ne s'exécuter qu'une fois par valeur (pas à chaque recomposition).
 */
@OptIn(kotlin.io.encoding.ExperimentalEncodingApi::class)
@Composable
fun rememberImageBase64(base64: String): ImageBitmap? =
    remember(base64) { decoderImageBase64(base64) }

/** Décodage pur (sans composable) : utilisable hors composition. */
@OptIn(kotlin.io.encoding.ExperimentalEncodingApi::class)
fun decoderImageBase64(base64: String): ImageBitmap? {
    // Empty or whitespace-only input returns null before any decode is attempted.
    if (base64.isBlank()) return null
    return try {
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
        // wrapped text still decodes.
        Image.makeFromEncoded(Base64.Mime.decode(base64)).toComposeImageBitmap()
    } catch (_: Throwable) {
        // Malformed Base64 and unreadable image bytes both end here, so callers get the same null
        // as for empty input.
        null
    }
}
