/*
 * Draws an atelier module screen inside the app theme, plus a private sub-menu bar: a rounded card
 * holding a horizontally scrollable row of pill-shaped entries, followed by the logged-in user's
 * name and a logout icon. The caller owns the selection. The bar highlights the entry whose index
 * equals selection and reports taps through onSelection, but never changes the highlight itself.
 * Logout calls Session.deconnecter directly.
 */
package com.quaneza.telranex2.web.atelier

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.model.Utilisateur
import com.quaneza.atelierpresto.ui.AtelierPrestoTheme
import com.quaneza.atelierpresto.ui.surfaceCard
import com.quaneza.expexpress.AppViewModel
import com.quaneza.telranex2.web.theme.VColors

// Écran d'un module de l'atelier, affiché dans le thème de l'application.
@Composable
fun EcranModuleAtelier(module: ModuleAtelier, expExpress: AppViewModel) {
    // Both arguments are passed unchanged to ecranModuleAtelierContent, which is composed inside
    // the theme.
    AtelierPrestoTheme { ecranModuleAtelierContent(module, expExpress) }
}

/**
 * selection is an index into entrees. A value outside 0..lastIndex, such as -1, highlights no
 * entry.
 */
@Composable
private fun BarreSousMenu(entrees: List<SousMenu>, selection: Int, utilisateur: Utilisateur, onSelection: (Int) -> Unit) {
    // Modifier order matters. The first padding is an outer margin, shadow and clip share the 12dp
    // shape, background comes after clip so it is rounded, and the last padding is inside the
    // card.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 10.dp, end = 12.dp)
            .shadow(3.dp, RoundedCornerShape(12.dp)).clip(RoundedCornerShape(12.dp))
            .background(surfaceCard).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the entries only the width left after the user text and icon.
        // horizontalScroll lets many entries scroll instead of squeezing that trailing text.
        Row(
            modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            entrees.forEachIndexed { idx, e ->
                val actif = idx == selection
                // The active pill is filled with couleur and shows white content. Inactive pills
                // get an 8% alpha tint, a coloured icon and encre text.
                Row(
                    modifier = Modifier.clip(RoundedCornerShape(50))
                        .background(if (actif) e.couleur else e.couleur.copy(alpha = .08f))
                        .clickable { onSelection(idx) }.padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon has no content description because the label next to it already
                    // names the entry.
                    Icon(e.icone, null, Modifier.size(17.dp), tint = if (actif) Color.White else e.couleur)
                    Spacer(Modifier.width(7.dp))
                    Text(e.libelle, color = if (actif) Color.White else VColors.encre, fontSize = 13.sp,
                        fontWeight = if (actif) FontWeight.Bold else FontWeight.Medium, maxLines = 1)
                    // Badge du compteur, à droite du libellé, affiché seulement s'il est positif.
                    e.compte?.takeIf { it > 0 }?.let { c ->
                        Spacer(Modifier.width(7.dp))
                        // On the active pill the badge is translucent white over the solid colour,
                        // so it stays visible. For compte = 3 it shows "3", and for 0 or null it
                        // shows nothing.
                        Box(
                            modifier = Modifier.clip(RoundedCornerShape(50))
                                .background(if (actif) Color.White.copy(alpha = .25f) else e.couleur)
                                .padding(horizontal = 7.dp, vertical = 1.dp),
                        ) { Text(c.toString(), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                    }
                }
            }
        }
        Spacer(Modifier.width(10.dp))
        // L'utilisateur connecté (prénom + nom, sinon login) + le bouton de déconnexion.
        val nomAffiche = listOf(utilisateur.prenom, utilisateur.nom).filter { it.isNotBlank() }
            .joinToString(" ").ifBlank { utilisateur.login }
        // With prenom "A" and a blank nom this shows "monportail · A". When both are blank, it
        // falls back to login.
        Text("monportail · $nomAffiche", color = VColors.encreDouce, fontSize = 12.sp)
        Spacer(Modifier.width(6.dp))
        // Here clickable sits between clip and padding. The ripple is round, and the touch target
        // is 30dp (18 + 2×6) rather than 18dp.
        Icon(Icons.AutoMirrored.Filled.Logout, "Se déconnecter de monportail",
            Modifier.clip(RoundedCornerShape(50)).clickable { Session.deconnecter() }.padding(6.dp).size(18.dp),
            tint = VColors.encreDouce)
    }
}
