/*
 * Fetches an encoded map of the route through carte, decodes it with Skia into a Compose bitmap,
 * and writes either the image or a failure text into the dialog's shared states.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.util.concurrent.CancellationException
import org.jetbrains.skia.Image

/**
 * Charge la carte Google du tracé si elle est activée et que la zone mesure au moins
 * 100 × 100. Échec → image retirée, plan affiché avec un message.
 */
internal suspend fun chargerCarteGoogle(
    carte: (suspend (List<List<Pair<Double, Double>>>, Int, Int) -> ByteArray?)?,
    lw: Int, hh: Int,
    traces: List<List<Pair<Double, Double>>>,
    google: MutableState<Boolean>,
    image: MutableState<ImageBitmap?>,
    echec: MutableState<String?>,
) {
    // Nothing changes when the map is off, unavailable, or either side is under 100; for example,
    // 120 × 90 returns early.
    if (!google.value || carte == null || lw < 100 || hh < 100) return
    try {
        image.value = Image.makeFromEncoded(carte(traces, lw, hh) ?: error("aucune image")).toComposeImageBitmap()
        echec.value = null
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing an error.
        throw e
    } catch (e: Exception) {
        // On retire l'image : le plan reste affiché.
        image.value = null
        // The cause is cut to 80 characters, and a null message reads as a network error.
        echec.value = "Carte Google indisponible (${e.message?.take(80) ?: "erreur réseau"}) : plan affiché"
    }
}
