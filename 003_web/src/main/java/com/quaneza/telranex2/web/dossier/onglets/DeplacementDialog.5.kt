/*
 * A Compose piece for a trip display: a legend row pairing a coloured letter badge with one
 * truncated line of text. (This file's other map panel, a copy of CarteGoogleOuPlan, stands in
 * CarteGoogleOuPlan.kt, out of the build; DeplacementDialog.10.kt holds the one that is built.)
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
internal fun Repere(lettre: String, couleur: Color, texte: String) {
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
