package com.quaneza.telranex2.web.atelier

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Une entrée de sous-menu de l’atelier : libellé, icône, couleur et `compte`
 * facultatif.
 */
internal class SousMenu(
    val libelle: String,
    val icone: ImageVector,
    val couleur: Color,
    val compte: Int? = null,
)
