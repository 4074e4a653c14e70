/*
 * Lists the footer sub-tabs of Dossier mode, and each entry carries the label shown to the user
 * and its outlined Material icon.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.Search
import androidx.compose.ui.graphics.vector.ImageVector

/** Sous-onglets du pied du mode Dossier, chacun avec son libellé et son icône. */
internal enum class OngletActions(val libelle: String, val icone: ImageVector) {
    /**
     * Declaration order sets each entry's ordinal and its place in entries, so reordering lines
     * changes both.
     */
    ACCUEIL("Accueil", Icons.Outlined.Home),
    IMPRESSION("Impression", Icons.Outlined.Print),
    TELRANEX("Telranex", Icons.Outlined.Hub),
    RECHERCHE("Recherche", Icons.Outlined.Search),
}
