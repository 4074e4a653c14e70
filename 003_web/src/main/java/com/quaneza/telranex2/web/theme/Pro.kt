/*
 * Semantic colours are recomputed on every read rather than stored, so they track the current
 * appearance. Each plain property passes two ARGB values to couleur. Each named Ton is built by ton from
 * a pair of triples, choosing one triple through Apparence.sombre. Avatars and DegradeMarque are
 * built once and never vary.
 */
package com.quaneza.telranex2.web.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Palette sémantique clair/sombre : surfaces, bordures, texte, accent et tons.
 */
internal object Pro {

    // Surfaces, bordures et texte.
    val fond get() = couleur(0xFFF4F5F7, 0xFF0F1117)
    val surface get() = couleur(0xFFFFFFFF, 0xFF181B22)
    val surface2 get() = couleur(0xFFF8F9FB, 0xFF1E222A)
    val surface3 get() = couleur(0xFFEFF1F4, 0xFF262B34)
    val bordure get() = couleur(0xFFDCE0E6, 0xFF2E3440)
    val bordureForte get() = couleur(0xFFC4CAD3, 0xFF3D4452)
    val texte get() = couleur(0xFF0C1220, 0xFFECEEF2)
    val texte2 get() = couleur(0xFF2A3342, 0xFFCDD2DA)
    val discret get() = couleur(0xFF566072, 0xFF9AA3B2)

    // Accent indigo.
    val primaire get() = couleur(0xFF4F46E5, 0xFF8B93FF)
    val primaireSurvol get() = couleur(0xFF4338CA, 0xFF6366F1)
    val primaireDoux get() = couleur(0xFFEEF0FF, 0xFF252A4A)
    val anneau get() = couleur(0x384F46E5, 0x508B93FF)

    // Ton : couleur forte, fond doux et bordure, selon le thème.
    data class Ton(val fort: Color, val doux: Color, val bordure: Color)

    /**
     * Reads Apparence.sombre, a Compose state, so a composable using a Ton recomposes when the
     * theme flips. The chosen triple is destructured in the order fort, doux, bordure. For
     * example, rouge with sombre true gives fort 0xFFF97066 and doux 0xFF3A1D1D. A new Ton is
     * allocated on every call.
     */
    private fun ton(clair: Triple<Long, Long, Long>, sombre: Triple<Long, Long, Long>): Ton {
        val (fort, doux, bordure) = if (Apparence.sombre) sombre else clair
        return Ton(Color(fort), Color(doux), Color(bordure))
    }

    /**
     * Every Ton passes the light triple first and the dark triple second, each ordered fort, doux,
     * bordure. Swapping the two triples would invert the theme for that tone.
     */
    val rouge: Ton get() = ton(
        Triple(0xFFD92D20, 0xFFFEF3F2, 0xFFFECDCA),
        Triple(0xFFF97066, 0xFF3A1D1D, 0xFF7A2E2A),
    )

    val ambre: Ton get() = ton(
        Triple(0xFFB54708, 0xFFFFFAEB, 0xFFFEDF89),
        Triple(0xFFFDB022, 0xFF3A2A12, 0xFF7A5214),
    )

    val vert: Ton get() = ton(
        Triple(0xFF067647, 0xFFECFDF3, 0xFFABEFC6),
        Triple(0xFF47CD89, 0xFF143225, 0xFF1F6B45),
    )

    val vertSoutenu: Ton get() = ton(
        Triple(0xFF05603A, 0xFFD1FADF, 0xFF75E0A7),
        Triple(0xFF75E0A7, 0xFF1A4A33, 0xFF2F9A63),
    )

    val bleu: Ton get() = ton(
        Triple(0xFF175CD3, 0xFFEFF8FF, 0xFFB2DDFF),
        Triple(0xFF53B1FD, 0xFF132A44, 0xFF1F5A8F),
    )

    val violet: Ton get() = ton(
        Triple(0xFF6927DA, 0xFFF5F3FF, 0xFFD9D6FE),
        Triple(0xFFA48AFB, 0xFF2A1F4A, 0xFF5B3FB0),
    )

    val indigo: Ton get() = ton(
        Triple(0xFF4F46E5, 0xFFEEF0FF, 0xFFC7CAFF),
        Triple(0xFF8B93FF, 0xFF232650, 0xFF4549A8),
    )

    // Gammes neutres.
    val gris: Ton get() = ton(
        Triple(0xFF475467, 0xFFF2F4F7, 0xFFE4E7EC),
        Triple(0xFFB0B8C4, 0xFF262B34, 0xFF3D4452),
    )

    val grisClair: Ton get() = ton(
        Triple(0xFF98A2B3, 0xFFF9FAFB, 0xFFEAECF0),
        Triple(0xFF8A93A3, 0xFF1E222A, 0xFF2E3440),
    )

    val turquoise: Ton get() = ton(
        Triple(0xFF0E9384, 0xFFF0FDF9, 0xFF99F6E0),
        Triple(0xFF2ED3B7, 0xFF103430, 0xFF17675C),
    )

    /**
     * Like every Ton, this is rebuilt on each access, so hold it in a local when reading several
     * of its fields.
     */
    val rose: Ton get() = ton(
        Triple(0xFFC11574, 0xFFFDF2FA, 0xFFFCCEEE),
        Triple(0xFFF670C7, 0xFF3A1530, 0xFF7A2560),
    )

    /** Palette d'avatars. */
    val Avatars = listOf(
        Color(0xFF6366F1), Color(0xFF0EA5E9), Color(0xFF14B8A6),
        Color(0xFFEC4899), Color(0xFF8B5CF6), Color(0xFF22C55E),
    )

    /** Dégradé de la marque. */
    val DegradeMarque: Brush = Brush.linearGradient(listOf(Avatars[0], Avatars[4], Color(0xFFA855F7)))
}
