/*
 * Enumerates three text kinds, each carrying its display label and an outlined Material icon used
 * wherever that kind is shown.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.material.icons.outlined.Work
import androidx.compose.ui.graphics.vector.ImageVector

/** Sorte de texte, avec son libellé et son icône. */
internal enum class SorteTexte(val libelle: String, val icone: ImageVector) {
    FUITES("Type de fuites", Icons.Outlined.WaterDrop),
    PIECES("Type de pièces", Icons.Outlined.Settings),
    /**
     * The "(s)" lets one label cover one or several charges.
     */
    CHARGES("Charge(s) client", Icons.Outlined.Work),
}
