/*
 * Resolves a light or dark look for the app and wraps content in a Material 3 theme. TelranexTheme
 * reads the system setting through SuivreThemeSysteme, which also stores it in
 * Apparence.systemeSombre. It then combines that with Apparence.choix to pick one of two color
 * schemes. couleur lets other code choose a raw ARGB value from Apparence.sombre instead of from
 * the scheme.
 */
package com.quaneza.telranex2.web.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/** Choisit la variante claire ou sombre d'une couleur selon l'apparence courante. */
internal fun couleur(clair: Long, sombre: Long): Color = Color(if (Apparence.sombre) sombre else clair)

/** Réagit à la préférence du système (clair/sombre), sans toucher au toggle manuel. */
@Composable
fun SuivreThemeSysteme(): Boolean {
    val sombreSysteme = isSystemInDarkTheme()
    // Written on every recomposition, so readers of Apparence.systemeSombre see the current system
    // value only once this composable has run.
    Apparence.systemeSombre = sombreSysteme
    return sombreSysteme
}

@Composable
fun TelranexTheme(content: @Composable () -> Unit) {
    // Observe le système pour que « Auto » hérite de son thème ; déclenche
    // une recomposition si l'utilisateur le bascule à chaud.
    val systeme = SuivreThemeSysteme()
    // Thème résolu selon le choix de l'utilisateur.
    val sombre = when (Apparence.choix) {
        ChoixTheme.SOMBRE -> true
        ChoixTheme.CLAIR -> false
        // Only AUTO follows the system: with the system dark, AUTO gives true, while SOMBRE and
        // CLAIR ignore it.
        ChoixTheme.AUTO -> systeme
    }
    val schema =
        if (sombre) {
            darkColorScheme(
                primary = Color(0xFF8B93FF),
                secondary = Color(0xFFA48AFB),
                background = Color(0xFF0F1117),
                onBackground = Color(0xFFECEEF2),
                surface = Color(0xFF181B22),
                onSurface = Color(0xFFECEEF2),
                onSurfaceVariant = Color(0xFFAEB6C3),
                error = Color(0xFFF97066),
                outline = Color(0xFF3D4452),
                outlineVariant = Color(0xFF2E3440),
                surfaceContainer = Color(0xFF1E222A),
            )
        } else {
            // Roles not set here, such as onBackground and surfaceContainer, keep the Material 3
            // light defaults.
            lightColorScheme(
                primary = Color(0xFF4F46E5),
                secondary = Color(0xFF6927DA),
                background = Color(0xFFF4F5F7),
                surface = Color.White,
                onSurface = Color(0xFF0C1220),
                error = Color(0xFFD92D20),
                outline = Color(0xFFC4CAD3),
            )
        }

    MaterialTheme(colorScheme = schema) {
        // The text color repeats the chosen scheme's onSurface (0xFFECEEF2 dark, 0xFF0C1220 light)
        // at 14 sp, so plain text matches without setting its own color.
        ProvideTextStyle(
            TextStyle(color = if (sombre) Color(0xFFECEEF2) else Color(0xFF0C1220), fontSize = 14.sp),
            content,
        )
    }
}
