/*
 * Draws the dossier's side rail, a 100 dp wide column that fills the height, with one tile per
 * OngletDossier entry above two fixed action tiles. The selected tab comes in as a parameter and
 * every click goes out through a callback. The only state kept here is the scroll position. The
 * extensions icone and couleur supply each tab's icon and colour, and ColonneOnglets uses them to
 * build its tiles.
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
import androidx.compose.material.icons.automirrored.outlined.Assignment
import androidx.compose.material.icons.automirrored.outlined.ListAlt
import androidx.compose.material.icons.outlined.Architecture
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Handshake
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.quaneza.telranex2.presentation.OngletDossier
import com.quaneza.telranex2.web.components.TuileIcone
import com.quaneza.telranex2.web.theme.VColors

/**
 * Colonne des 9 onglets du dossier + boutons actions (modif imputation / DI C-S).
 */
@Composable
fun ColonneOnglets(
    actif: OngletDossier,
    onOnglet: (OngletDossier) -> Unit,
    onModifImput: () -> Unit,
    onModifDi: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.width(100.dp).fillMaxHeight().padding(8.dp), verticalArrangement = Arrangement.Top) {
        // weight(1f) gives this inner column all the height left after the spacer and the two
        // action tiles. That keeps those tiles pinned at the bottom, and the tab list scrolls when
        // the screen is too short.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Tiles follow the enum's declaration order. Only the entry equal to actif is
            // highlighted, and a click passes that same entry back to onOnglet.
            OngletDossier.entries.forEach { o ->
                TuileIcone(
                    libelle = o.libelle,
                    icone = o.icone(),
                    onClick = { onOnglet(o) },
                    accent = o.couleur(),
                    selectionne = o == actif,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // The action tiles never get actif, so they are never highlighted, and they call their
        // callbacks directly without going through a tab.
        TuileIcone(libelle = "Modif Imput", icone = Icons.Outlined.SwapHoriz, onClick = onModifImput, accent = VColors.rouge)
        TuileIcone(libelle = "Modif DI C/S", icone = Icons.Outlined.Tune, onClick = onModifDi, accent = VColors.rouge)
    }
}

/**
 * The when has no else branch, so adding an OngletDossier entry stops compilation until it gets an
 * icon here.
 */
fun OngletDossier.icone(): ImageVector = when (this) {
    OngletDossier.DEMANDE_INFOS -> Icons.Outlined.Description
    OngletDossier.BUREAU_ETUDES -> Icons.Outlined.Architecture
    OngletDossier.PRISES_COTES -> Icons.Outlined.PhotoCamera
    OngletDossier.CCPU -> Icons.Outlined.WorkspacePremium
    OngletDossier.BILAN -> Icons.AutoMirrored.Outlined.ListAlt
    OngletDossier.ATTACHEMENT -> Icons.Outlined.Handshake
    OngletDossier.FDS_FT -> Icons.Outlined.Science
    OngletDossier.HAB_TECH -> Icons.Outlined.Groups
    OngletDossier.JOURNAL -> Icons.AutoMirrored.Outlined.Assignment
}

/**
 * This mapping is also exhaustive. HAB_TECH uses an inline ARGB literal instead of a VColors
 * palette entry.
 */
fun OngletDossier.couleur(): Color = when (this) {
    OngletDossier.DEMANDE_INFOS -> VColors.bleu
    OngletDossier.BUREAU_ETUDES -> VColors.violet
    OngletDossier.PRISES_COTES -> VColors.rose
    OngletDossier.CCPU -> VColors.orange
    OngletDossier.BILAN -> VColors.vert
    OngletDossier.ATTACHEMENT -> VColors.cyan
    OngletDossier.FDS_FT -> VColors.sarcelle
    OngletDossier.HAB_TECH -> Color(0xFF5C7CFA)
    OngletDossier.JOURNAL -> VColors.gris
}
