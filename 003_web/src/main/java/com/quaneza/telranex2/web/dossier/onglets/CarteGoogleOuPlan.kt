/*
 * Copy of the trip map panel, moved out of DeplacementDialog.5.kt: it fetches an encoded image of
 * the traces through an optional suspend loader. Three remembered values (whether to try the map,
 * the fetched bytes, the error text) are written by a launched effect and read by a `when` that
 * picks a spinner, the decoded image or a message. DeplacementDialog.10.kt holds the built
 * CarteGoogleOuPlan (with the vector-plan fallback), so this one stays out of the build.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaneza.telranex2.web.theme.Pro
import kotlin.coroutines.cancellation.CancellationException

// Shows the Google map image of the traces when a map loader is given, otherwise a fallback message.
@Composable
private fun CarteGoogleOuPlan(traces: List<List<Pair<Double, Double>>>, carte: (suspend (List<List<Pair<Double, Double>>>, Int, Int) -> ByteArray)?) {
    // This starts true only when a loader exists, and only a failure sets it back to false, after
    // which no other code sets it true again.
    var afficherGoogle by remember { mutableStateOf(carte != null) }
    // Once bytes are stored here, the effect's null check skips further loads, so a later size
    // change does not fetch a new image.
    var imageGoogle by remember { mutableStateOf<ByteArray?>(null) }
    var erreurGoogle by remember { mutableStateOf<String?>(null) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // These sizes are dp values truncated to whole numbers, not pixels, so a 412.7 dp width is
        // passed as 412.
        val largeur = maxWidth.value.toInt()
        val hauteur = maxHeight.value.toInt()
        // Loads the image once for the current size; a failure switches back to the fallback.
        LaunchedEffect(afficherGoogle, largeur, hauteur) {
            if (afficherGoogle && carte != null && imageGoogle == null) {
                // Any exception from the loader other than a cancellation becomes the error text
                // (its message, or toString when the message is null). Setting afficherGoogle to
                // false restarts the effect, but its condition then fails.
                runCatching { carte(traces, largeur, hauteur) }
                    .onSuccess { imageGoogle = it; erreurGoogle = null }
                    .onFailure {
                        if (it is CancellationException) throw it
                        erreurGoogle = it.message ?: it.toString(); afficherGoogle = false
                    }
            }
        }
        Card(colors = CardDefaults.cardColors(containerColor = Color.White), shape = RoundedCornerShape(12.dp)) {
            Column(Modifier.padding(8.dp)) {
                Text("Carte Google", fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 4.dp, bottom = 6.dp))
                Column(
                    modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)).background(Pro.panneau),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A result or an error ends the spinner. The last branch covers both the
                    // no-loader case, shown as "indisponible", and a failed load, which shows its
                    // message.
                    when {
                        afficherGoogle && imageGoogle == null && erreurGoogle == null -> CircularProgressIndicator()
                        imageGoogle != null -> Image(
                            bitmap = org.jetbrains.skia.Image.makeFromEncoded(imageGoogle!!).toComposeImageBitmap(),
                            contentDescription = "Carte Google du trajet",
                            modifier = Modifier.fillMaxSize(),
                        )
                        else -> Text("Carte ignorée : ${erreurGoogle ?: "indisponible"}", color = Pro.texteM)
                    }
                }
            }
        }
    }
}
