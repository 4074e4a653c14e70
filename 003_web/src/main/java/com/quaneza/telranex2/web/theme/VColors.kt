/*
 * A second set of theme-dependent colours, each getter calling couleur with two ARGB values on every
 * read. Many share Pro's values: fond, bordure and encre match Pro's fond, bordure and texte, and
 * bleu matches primaire. Degrade is a Brush built once at object initialisation, while degrade
 * wraps any Color in a Brush.
 */
package com.quaneza.telranex2.web.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Palette sémantique clair/sombre : accents, surfaces, bordures et encres.
 */
object VColors {
    val Degrade: Brush = Brush.linearGradient(listOf(Color(0xFF6366F1), Color(0xFF8B5CF6)))

    // Accents
    val bleu get() = couleur(0xFF4F46E5, 0xFF8B93FF)
    val bleuTitre get() = couleur(0xFF101828, 0xFFECEEF2)
    val bleuSection get() = couleur(0xFFEEF0FF, 0xFF252A4A)
    /**
     * Repeats bleuSection's values exactly, so the two only diverge if one is edited.
     */
    val bleuSelection get() = couleur(0xFFEEF0FF, 0xFF252A4A)
    val violet get() = couleur(0xFF6927DA, 0xFFA48AFB)
    val rose get() = couleur(0xFFC11574, 0xFFF670C7)
    val cyan get() = couleur(0xFF026AA2, 0xFF53B1FD)
    val rouge get() = couleur(0xFFD92D20, 0xFFF97066)
    /**
     * rougeVif, vertControle, bleuControle and orange pass one value for both arguments.
     */
    val rougeVif get() = couleur(0xFFF04438, 0xFFF04438)
    val rougeClair get() = couleur(0xFFFEF3F2, 0xFF3A1D1D)
    val vert get() = couleur(0xFF067647, 0xFF47CD89)
    val vertControle get() = couleur(0xFF17B26A, 0xFF17B26A)
    val bleuControle get() = couleur(0xFF6172F3, 0xFF6172F3)
    val sarcelle get() = couleur(0xFF0E9384, 0xFF2ED3B7)
    val orange get() = couleur(0xFFF79009, 0xFFF79009)
    val orangeTitre get() = couleur(0xFFB54708, 0xFFFDB022)
    val jauneLigne get() = couleur(0xFFFFFAEB, 0xFF2E2814)
    val jauneCarte get() = couleur(0xFFFFF7DC, 0xFF2B2616)

    // Neutres / structure
    val gris get() = couleur(0xFF5D6679, 0xFF9AA3B2)
    val fond get() = couleur(0xFFF4F5F7, 0xFF0F1117)
    val panneau get() = couleur(0xFFFFFFFF, 0xFF181B22)
    val carte get() = couleur(0xFFF8F9FB, 0xFF1E222A)
    val champFond get() = couleur(0xFFF8F9FB, 0xFF1E222A)
    val bordure get() = couleur(0xFFDCE0E6, 0xFF2E3440)
    val bordureForte get() = couleur(0xFFC4CAD3, 0xFF3D4452)
    val bordureClaire get() = couleur(0xFFEAECF0, 0xFF262B34)
    val encre get() = couleur(0xFF0C1220, 0xFFECEEF2)
    val encreDouce get() = couleur(0xFF475467, 0xFFAEB6C3)

    /**
     * Here c is the Color parameter, not the colour helper. Both gradient stops are that one
     * colour, so the Brush paints a flat fill, which lets a plain colour go where a Brush is
     * expected.
     */
    fun degrade(c: Color): Brush = Brush.linearGradient(listOf(c, c))
}
