/*
 * Renders the menu's application section: it reads the current update state from MisesAJour, turns
 * it into a status label and colour tone for a small badge, and draws one action button below it.
 * When an update is available, the button closes the menu through the fermer callback and then
 * installs it. Otherwise the button starts a new check. The button is disabled while a check or
 * download is in progress, or whenever updates are inactive. A single remembered interaction
 * source drives both the hover colour and the click handling.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.SystemUpdateAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaneza.atelierpresto.EtatMiseAJour
import com.quaneza.atelierpresto.MisesAJour
import com.quaneza.telranex2.web.theme.Pro

// Section du menu qui affiche la version et l'état des mises à jour.
@Composable
private fun SectionVersion(maj: MisesAJour, fermer: () -> Unit) {
    // Copying maj.etat into a local val lets the is-branches below smart-cast, so they can read
    // version and message.
    val etat = maj.etat
    // The when is exhaustive because its result is used, and each branch yields a text and tone
    // pair; for example Disponible with version 2.1 gives "Version 2.1 prête à installer" in the
    // amber tone.
    val (texte, ton) = when (etat) {
        is EtatMiseAJour.Disponible ->
            "Version ${etat.version} prête à installer" to Pro.ambre
        is EtatMiseAJour.Telechargement ->
            "Téléchargement de la ${etat.version}…" to Pro.bleu
        // Branches without is compare etat by equality, so Verification, AJour and Inconnu are
        // matched as single values.
        EtatMiseAJour.Verification ->
            "Recherche d'une mise à jour…" to Pro.bleu
        EtatMiseAJour.AJour ->
            "À jour" to Pro.vert
        is EtatMiseAJour.Erreur ->
            etat.message to Pro.rouge
        EtatMiseAJour.Inconnu ->
            "Pas encore vérifiée" to Pro.gris
    }

    Text("Application", color = Pro.texte2, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(6.dp))

    Row(verticalAlignment = Alignment.CenterVertically) {
        // A null version reads "Version inconnue", and weight(1f) lets this label take the spare
        // width so the badge sits at the row's end.
        Text(
            "Version ${maj.version ?: "inconnue"}",
            color = Pro.texte,
            fontSize = 13.sp,
            modifier = Modifier.weight(1f)
        )
        // Badge coloré selon l'état.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(ton.doux)
                .border(1.dp, ton.bordure, RoundedCornerShape(50))
                .padding(horizontal = 8.dp, vertical = 2.dp)
        ) {
            Box(
                Modifier.size(6.dp).clip(RoundedCornerShape(50)).background(ton.fort)
            )
            Spacer(Modifier.width(5.dp))
            // Long texts, such as error messages, are cut to one line of at most 150dp and end
            // with an ellipsis.
            Text(
                texte,
                color = ton.fort,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.widthIn(max = 150.dp)
            )
        }
    }
    Spacer(Modifier.height(10.dp))

    // The state counts as busy during a check or a download, and the button must not start another
    // action then.
    val occupe = etat == EtatMiseAJour.Verification ||
        etat is EtatMiseAJour.Telechargement
    val disponible = etat is EtatMiseAJour.Disponible
    // Availability and enablement are independent: if an update is Disponible but maj.actives is
    // false, the amber install button still shows but is faded to 0.5 alpha and ignores clicks.
    val actif = maj.actives && !occupe
    // The source is remembered across recompositions and shared by hoverable and clickable, so
    // survol tracks the pointer over this button.
    val minteraction = remember { MutableInteractionSource() }
    val survol by minteraction.collectIsHoveredAsState()

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(
                when {
                    // The available state takes priority over hover, and hovering only softens the
                    // amber to 85% alpha; otherwise hover shows surface3 only when the button is
                    // enabled, so a disabled button hovered stays on surface.
                    disponible -> if (survol) Pro.ambre.fort.copy(alpha = 0.85f) else Pro.ambre.fort
                    survol && actif -> Pro.surface3
                    else -> Pro.surface
                }
            )
            .border(
                1.dp,
                if (disponible) Color.Transparent else Pro.bordure,
                RoundedCornerShape(8.dp)
            )
            .alpha(if (actif) 1f else 0.5f)
            .hoverable(minteraction)
            .pointerHoverIcon(if (actif) PointerIcon.Hand else PointerIcon.Default)
            .clickable(
                interactionSource = minteraction,
                indication = null,
                enabled = actif,
                onClick = {
                    if (disponible) {
                        // Ferme d'abord le menu, puis installe.
                        fermer()
                        maj.installer()
                    } else {
                        // Outside the available state, a click asks for a fresh check, which then
                        // moves etat to Verification and disables the button until it settles.
                        maj.verifier()
                    }
                }
            )
    ) {
        // The icon, its tint and the label below all switch on the same disponible flag, so they
        // always agree.
        Icon(
            if (disponible) Icons.Filled.SystemUpdateAlt else Icons.Filled.Sync,
            contentDescription = null,
            tint = if (disponible) Color.White else Pro.texte2,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            if (disponible) "Installer et redémarrer" else "Rechercher une mise à jour",
            color = if (disponible) Color.White else Pro.texte2,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    // This note appears only when updates are inactive, and it explains why the button above is
    // faded and unclickable.
    if (!maj.actives) {
        Spacer(Modifier.height(4.dp))
        Text(
            "Mises à jour désactivées en développement",
            color = Pro.discret,
            fontSize = 11.sp
        )
    }
}
