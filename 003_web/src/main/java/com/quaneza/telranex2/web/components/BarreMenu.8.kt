/*
 * Builds the avatar dropdown as one fixed-width column that stacks the header, a three-way theme
 * selector, the Gmail section and an optional version section, separated by thin rules. The theme
 * hint reads Apparence.choix, so it follows whichever option is currently chosen. The caller owns
 * the ouvert state, and this code only ever sets it to false, through the callback handed to
 * SectionVersion.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrightnessAuto
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.MisesAJour
import com.quaneza.telranex2.web.theme.Apparence
import com.quaneza.telranex2.web.theme.ChoixTheme
import com.quaneza.telranex2.web.theme.Pro

// Contenu du menu déroulant de l'avatar : nom de l'utilisateur, choix du thème,
// compte Gmail et section des mises à jour.
@Composable
private fun ColumnScope.AvatarParametresContenu(
    utilisateur: String,
    misesAJour: MisesAJour?,
    ouvert: androidx.compose.runtime.MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.width(260.dp).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A blank or whitespace-only name falls back to "Utilisateur", so the header never renders
        // empty.
        Text(utilisateur.ifBlank { "Utilisateur" }, color = Pro.texte, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text("Paramètres de ce poste", color = Pro.discret, fontSize = 12.sp)
        Spacer(Modifier.height(12.dp)); Box(Modifier.fillMaxWidth().height(1.dp).background(Pro.bordure)); Spacer(Modifier.height(12.dp))

        Text("Apparence", color = Pro.texte2, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        // The rounded surface3 background with 3 dp padding and 3 dp spacing makes the options
        // look inset, like a segmented control.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Pro.surface3).padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // Each option gets weight(1f), so the three share the 228 dp inner width equally; the
            // list order sets their left-to-right order.
            listOf(
                ChoixTheme.CLAIR to Icons.Filled.LightMode,
                ChoixTheme.SOMBRE to Icons.Filled.DarkMode,
                ChoixTheme.AUTO to Icons.Filled.BrightnessAuto,
            ).forEach { (choix, icone) -> OptionTheme(choix, icone, Modifier.weight(1f)) }
        }
        Spacer(Modifier.height(6.dp))
        // AUTO shows the system-following hint, while CLAIR or SOMBRE shows the "remembered on
        // this station" note.
        Text(
            if (Apparence.choix == ChoixTheme.AUTO) "Suit le réglage clair / sombre du système" else "Mémorisé sur ce poste",
            color = Pro.discret, fontSize = 11.sp,
        )

        Spacer(Modifier.height(12.dp)); Box(Modifier.fillMaxWidth().height(1.dp).background(Pro.bordure)); Spacer(Modifier.height(12.dp))

        SectionGmail()

        // ── Mises à jour ─────────────────────────────────────────────
        // Masqué tant que misesAJour est null.
        if (misesAJour != null) {
            // The separator sits inside the null check, so no trailing rule is left when the
            // section is hidden.
            Spacer(Modifier.height(12.dp)); Box(Modifier.fillMaxWidth().height(1.dp).background(Pro.bordure)); Spacer(Modifier.height(12.dp))
            // If SectionVersion invokes this callback, it closes the dropdown by writing false
            // into the caller's ouvert state.
            SectionVersion(misesAJour) { ouvert.value = false }
        }
    }
}
