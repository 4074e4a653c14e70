package com.quaneza.telranex2.web.planning

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Ambiance (dégradé + libellé + icône). */
private data class Ambiance(
    val debut: Color,
    val fin: Color,
    val libelle: String,
    val icone: ImageVector,
)
