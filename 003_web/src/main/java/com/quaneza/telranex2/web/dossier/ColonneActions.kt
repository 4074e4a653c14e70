/*
 * Builds the narrow action column of the dossier screen from icon tiles, forwarding every click to
 * the single onAction callback with its own ActionDossier value, so the caller alone decides what
 * each action does. The outer column fills the available height and divides it between a weighted
 * scrolling column and the items placed after it. The first three tiles, kept above a divider, are
 * drawn with plein = true; the next seven use TuileIcone's default.
 */
package com.quaneza.telranex2.web.dossier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.FactCheck
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Construction
import androidx.compose.material.icons.outlined.DesktopWindows
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.RequestQuote
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.telranex2.web.components.TuileIcone
import com.quaneza.telranex2.web.theme.VColors

/**
 * Colonne d'actions du dossier : une tuile colorée par action, la tuile
 * « Statut dossier » restant fixe sous la partie défilante.
 */
@Composable
fun ColonneActions(onAction: (ActionDossier) -> Unit, modifier: Modifier = Modifier) {
    // Width is applied before padding, so the 100 dp column leaves 84 dp for the tiles.
    // fillMaxHeight gives the column a bounded height for the weight below to share.
    Column(
        modifier = modifier.width(100.dp).fillMaxHeight().padding(8.dp),
    ) {
        // weight(1f) hands this column only the height left after the spacer and the last tile are
        // measured. When the ten tiles and divider are taller than that, verticalScroll lets them
        // scroll instead of pushing the last tile out of view.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The first three tiles pass plein = true, the only tiles here that set it.
            TuileIcone(
                "Enregistrer", Icons.Outlined.Save, { onAction(ActionDossier.ENREGISTRER) },
                accent = VColors.bleu, plein = true,
            )
            TuileIcone(
                "Imprimer", Icons.Outlined.Print, { onAction(ActionDossier.IMPRIMER) },
                accent = VColors.vert, plein = true,
            )
            TuileIcone(
                "Quitter", Icons.Outlined.Logout, { onAction(ActionDossier.QUITTER) },
                accent = VColors.rougeVif, plein = true,
            )

            // The divider's 6 dp vertical padding adds to the 6 dp gap from spacedBy on each side,
            // so it sits 12 dp from the tiles above and below.
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 6.dp),
                color = VColors.bordureClaire,
            )

            // These seven tiles leave plein out and take TuileIcone's default value.
            TuileIcone(
                "Env. Dossier", Icons.Outlined.DesktopWindows, { onAction(ActionDossier.EXPORT_DOSSIER_TECH) },
                accent = VColors.gris,
            )
            TuileIcone(
                "Env. Devis / NDC", Icons.Outlined.Email, { onAction(ActionDossier.ENVOI_DEVIS_NDC) },
                accent = VColors.cyan,
            )
            TuileIcone(
                "Planifier Inter.", Icons.Outlined.CalendarMonth, { onAction(ActionDossier.PLANIFIER) },
                accent = VColors.sarcelle,
            )
            TuileIcone(
                "Accord fab/Prod", Icons.AutoMirrored.Outlined.FactCheck, { onAction(ActionDossier.ACCORD_FAB) },
                accent = VColors.orange,
            )
            TuileIcone(
                "Visu Pos. GPS", Icons.Outlined.Place, { onAction(ActionDossier.GPS) },
                accent = VColors.rose,
            )
            TuileIcone(
                "Chiffrage", Icons.Outlined.RequestQuote, { onAction(ActionDossier.CHIFFRAGE) },
                accent = VColors.violet,
            )
            TuileIcone(
                "Injection / Fab", Icons.Outlined.Construction, { onAction(ActionDossier.INJECTION_FAB) },
                accent = VColors.orangeTitre,
            )
        }

        // This spacer sits outside the weighted column, so its 8 dp are always reserved between
        // the scroll area and the last tile.
        Spacer(Modifier.height(8.dp))
        // Because this tile is a child of the outer column, it stays in place whatever the scroll
        // position and sends ActionDossier.STATUT.
        TuileIcone(
            "Statut dossier", Icons.Outlined.Lock, { onAction(ActionDossier.STATUT) },
            accent = VColors.encre,
        )
    }
}
