/*
 * Draws a fixed-width vertical sidebar with three stacked zones: a brand tile at the top that
 * always sends Module.ACCUEIL to onModule, a middle zone filled by barreLateraleContenu, and a
 * session zone with presence, avatar and the user's first name. The middle zone takes weight(1f),
 * so the fixed-size top and bottom parts keep their size and the session zone stays pinned to the
 * bottom. Navigation leaves only through onModule, and the component keeps no state of its own.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.MisesAJour
import com.quaneza.atelierpresto.StatutGmail
import com.quaneza.telranex2.web.presence.BoutonConnectes
import com.quaneza.telranex2.web.theme.Pro

// Largeur fixe de la barre latérale.
private val LARGEUR_BARRE = 92.dp

/**
 * moduleActif may be null and is passed unchanged to barreLateraleContenu. misesAJour goes only to
 * AvatarParametres.
 */
@Composable
fun BarreLaterale(
    utilisateur: String,
    moduleActif: Module?,
    misesAJour: MisesAJour? = null,
    boutonAccueil: Boolean = false,
    onModule: (Module) -> Unit,
) {
    // The Row places a 1 dp full-height border to the right of the 92 dp column.
    Row(
        modifier = Modifier.fillMaxHeight(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier
                .width(LARGEUR_BARRE)
                .fillMaxHeight()
                .background(Pro.surface),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Spacer(Modifier.height(14.dp))
            // The tile calls onModule(Module.ACCUEIL) whatever moduleActif is, so it also fires
            // when the home module is already active.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Pro.degradeMarque)
                    .pointerHoverIcon(PointerIcon.Hand)
                    .clickable { onModule(Module.ACCUEIL) }
                    .semantics { barreLateraleAccueilSemantics(this) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "V",
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black,
                )
            }

            Spacer(Modifier.height(12.dp))
            // This 56 dp separator is narrower than the bar and is centred by the column's
            // CenterHorizontally alignment.
            Box(
                modifier = Modifier
                    .width(56.dp)
                    .height(1.dp)
                    .background(Pro.bordure),
            )

            // Zone des fonctionnalités : occupe la hauteur restante de la colonne.
            BoxWithConstraints(
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                // The BoxWithConstraints scope is handed over so the content can read the height
                // left after the fixed zones.
                barreLateraleContenu(moduleActif, onModule, this)
            }

            Box(
                modifier = Modifier
                    .width(56.dp)
                    .height(1.dp)
                    .background(Pro.bordure),
            )
            Spacer(Modifier.height(12.dp))

            // Zone de session : présence, identité, préférences.
            BoutonConnectes()
            // The Gmail badge is always requested here.
            AvatarParametres(utilisateur, misesAJour, pastilleGmail = true)
            // Read once per composition, so the name colour and its semantics always agree.
            val gmail = StatutGmail.autorise
            // For "  Marie Dupont", split gives ["", "", "Marie", "Dupont"] and the first
            // non-blank word is "Marie". An empty or all-space name gives "".
            val premierMot = utilisateur.split(" ").firstOrNull { it.isNotBlank() }.orEmpty()
            // Only the first word is shown, cut to one line with an ellipsis, while the full name
            // and Gmail status are passed to the semantics.
            Text(
                text = premierMot,
                modifier = Modifier
                    .padding(start = 6.dp, top = 5.dp, end = 6.dp)
                    .semantics { barreLateraleNomSemantics(utilisateur, gmail, this) },
                color = if (gmail) Pro.vert.fort else Pro.rouge.fort,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            Spacer(Modifier.height(14.dp))
        }

        // Vertical border separating the bar from the content on its right.
        Box(
            modifier = Modifier
                .width(1.dp)
                .fillMaxHeight()
                .background(Pro.bordure),
        )
    }
}
