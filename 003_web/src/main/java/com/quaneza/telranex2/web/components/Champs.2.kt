package com.quaneza.telranex2.web.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Forme arrondie commune aux champs.
private val ChampForme = RoundedCornerShape(8.dp)

// Contexte de thème « serres » : quand vrai, les formulaires (champs,
// cases à cocher, grilles…) s'affichent en clair, peu importe le thème
// de l'appareil.
val LocalChampsSerres = staticCompositionLocalOf { false }

// Mini-menu : couleur de la bordure des champs. Noir par défaut
// (style « papier ») ; blanche quand le fond de la page est photo.
val LocalBordureChamps = staticCompositionLocalOf<Color> { Color.Black }

// Couleur de fond posée derrière les sections. Vert crème pâle par défaut.
val LocalFondSection = compositionLocalOf<Color> { Color(0xFFE8F0DA) }
