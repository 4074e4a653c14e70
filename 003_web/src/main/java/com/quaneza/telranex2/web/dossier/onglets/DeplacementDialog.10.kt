/*
 * Shows a trip map panel: a static Google Maps image from the optional suspending `carte` loader,
 * or the vector plan drawn by `CarteTrajet` when there is no loader, the user picks Plan, or
 * loading fails. Three remembered states (selected mode, last image, error text) are written by
 * the `LaunchedEffect` and read by the layout below it. The top-right toggle changes the mode,
 * which restarts the effect, and the error banner appears only in Google mode.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.theme.Pro
import kotlin.coroutines.cancellation.CancellationException

/** Image Google Maps (statique) ou plan vectoriel (repli / en cours) ; la taille demandée est bornée à 640×640. */
@Composable
internal fun CarteGoogleOuPlan(
    traces: List<List<Pair<Double, Double>>>,
    carte: (suspend (List<List<Pair<Double, Double>>>, Int, Int) -> ByteArray?)?,
) {
    val googleEtat = remember { mutableStateOf(carte != null) }   // Google si une carte est fournie
    val imageEtat = remember { mutableStateOf<ImageBitmap?>(null) }
    val echecEtat = remember { mutableStateOf<String?>(null) }
    var google by googleEtat
    val image by imageEtat
    val echec by echecEtat
    BoxWithConstraints {
        val lw = maxWidth.value
        val hh = maxHeight.value
        // Shrinks both sides by one factor so neither exceeds 640 and the aspect ratio is kept,
        // and never enlarges. The dp values are used directly as pixel counts. For example,
        // 1280×480 gives min(1, 0.5, 1.333) = 0.5, so 640×240.
        val facteurMax = minOf(1f, 640f / lw, 640f / hh)
        val lwPx = (lw * facteurMax).toInt()
        val hhPx = (hh * facteurMax).toInt()
        // Rechargement seulement quand la taille change d'au moins 40 px, ou au changement de mode.
        LaunchedEffect(traces, lwPx / 40, hhPx / 40, google) {
            // In Plan mode the effect leaves `image` and `echec` as they are. Switching back to
            // Google changes a key and triggers a fresh load.
            chargerCarteGoogle(carte, lwPx, hhPx, traces, googleEtat, imageEtat, echecEtat)
        }

        val img = image
        // All three conditions must hold. While the first Google load is still pending, `image` is
        // null, so the plan is drawn in the meantime.
        if (google && img != null && echec == null)
            Image(img, "Carte Google Maps du trajet", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else CarteTrajet(traces)   // fond neutre / plan vectoriel / repli

        // Commutateur Google Maps / Plan (visible quand une carte est fournie).
        if (carte != null) Row(
            Modifier.align(Alignment.TopEnd).padding(10.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White.copy(alpha = 0.94f)).padding(2.dp)
        ) {
            // Each entry pairs a mode with its label, and the entry matching `google` is
            // highlighted. A click sets `google`, which restarts the effect.
            for ((estGoogle, libelle) in listOf(true to "Google Maps", false to "Plan")) Text(
                libelle,
                Modifier.clip(RoundedCornerShape(6.dp))
                    .background(if (google == estGoogle) Pro.primaire else Color.Transparent)
                    .pointerHoverIcon(PointerIcon.Hand)
                    .clickable { google = estGoogle }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = if (google == estGoogle) Color.White else Pro.texte2,
                fontSize = 11.5.sp,
                fontWeight = if (google == estGoogle) FontWeight.Bold else FontWeight.Medium,
            )
        }
        // Message d'erreur discret, affiché seulement en mode Google.
        echec?.takeIf { google }?.let {
            // The last error stays in `echec` while in Plan mode. It shows again on returning to
            // Google until a load succeeds.
            Text(
                it,
                Modifier.align(Alignment.BottomStart).padding(10.dp)
                    .clip(RoundedCornerShape(6.dp)).background(Color.White.copy(alpha = 0.94f)).padding(horizontal = 8.dp, vertical = 4.dp),
                color = Pro.rouge.fort, fontSize = 11.sp,
            )
        }
    }
}
