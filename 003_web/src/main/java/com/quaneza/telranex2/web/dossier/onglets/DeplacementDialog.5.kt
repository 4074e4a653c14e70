/*
 * Two private Compose pieces for a trip display: a legend row pairing a coloured letter badge with
 * one truncated line of text, and a map panel that fetches an encoded image of the traces through
 * an optional suspend loader. In the panel, three remembered values (whether to try the map, the
 * fetched bytes, the error text) are written by a launched effect and read by a `when` that picks
 * a spinner, the decoded image or a message. The effect must run before the image can appear, and
 * any failure it records sends the panel to the message branch.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.theme.Pro

// A coloured round badge holding a letter, followed by a single line of text.
@Composable
private fun Repere(lettre: String, couleur: Color, texte: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 18 dp circle is clipped before the background is painted, so the colour fills only
        // the round shape, and the letter sits centred inside it.
        Box(
            Modifier.size(18.dp).clip(CircleShape).background(couleur),
            contentAlignment = Alignment.Center,
        ) { Text(lettre, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Black) }
        Spacer(Modifier.width(6.dp))
        // With one line, an ellipsis and a 360 dp cap, long text is cut off instead of widening
        // the row.
        Text(
            texte,
            color = Pro.texte,
            fontSize = 11.5.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.widthIn(max = 360.dp),
        )
    }
}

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
                // Any exception from the loader becomes the error text (its message, or toString
                // when the message is null). Setting afficherGoogle to false restarts the effect,
                // but its condition then fails.
                runCatching { carte(traces, largeur, hauteur) }
                    .onSuccess { imageGoogle = it; erreurGoogle = null }
                    .onFailure { erreurGoogle = it.message ?: it.toString(); afficherGoogle = false }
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
