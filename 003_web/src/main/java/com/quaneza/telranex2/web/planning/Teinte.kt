package com.quaneza.telranex2.web.planning

import androidx.compose.ui.graphics.Color

/** Couleurs d'affichage : fond, bande et texte. */
internal data class Teinte(val fond: Color, val bande: Color, val texte: Color)
