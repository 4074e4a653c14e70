// Stand-in for the maker's theme helpers: a MaterialTheme
// wrapper following the host's light/dark choice, the background colours, and proportional
// scaling of the whole UI to the window width.
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/** Choix clair/sombre, branché par l'application hôte. */
object ApparenceAtelier {
    private var fournisseur: () -> Boolean = { false }

    fun setSombre(f: () -> Boolean) {
        fournisseur = f
    }

    /** true en thème sombre (lu dans une composition, il la suit). */
    val sombre: Boolean get() = fournisseur()
}

/** Fond des écrans. */
val canvas: Color get() = if (ApparenceAtelier.sombre) Color(0xFF15171C) else Color(0xFFF3F5F9)

/** Fond des cartes. */
val surfaceCard: Color get() = if (ApparenceAtelier.sombre) Color(0xFF22252D) else Color.White

@Composable
fun AtelierPrestoTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (ApparenceAtelier.sombre) darkColorScheme() else lightColorScheme()) {
        // Its own text style, so a text colour set by the host's theme does not override its buttons'.
        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.bodyLarge, content = content)
    }
}

/** Largeur de référence (les écrans du dossier tiennent sur 1920 dp) : en dessous l'interface rétrécit
 *  (jusqu'à 60 %), au-dessus elle grandit (jusqu'à 120 %). */
private val LARGEUR_REFERENCE = 1920.dp

@Composable
fun EchelleProportionnelle(content: @Composable () -> Unit) {
    BoxWithConstraints {
        val echelle = (maxWidth / LARGEUR_REFERENCE).coerceIn(0.6f, 1.2f)
        val d = LocalDensity.current
        CompositionLocalProvider(LocalDensity provides Density(d.density * echelle, d.fontScale)) {
            content()
        }
    }
}
