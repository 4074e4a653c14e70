/*
 * Unit checks of the pure helpers the server reads rely on: polyline both ways, RTF memo to text,
 * jjmmaaaa dates, place normalisation and site aliases.
 */
package com.quaneza.telranex2.data.api

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

/** Règles sur lesquelles reposent les lectures du serveur. */
class ReglesApiTest {

    @Test
    fun `polyline Google decodee en (lon, lat) puis reencodee`() {
        // Exemple de la documentation du format.
        val enc = "_p~iF~ps|U_ulLnnqC_mqNvxq`@"
        val pts = decoderPolyline(enc)
        assertEquals(listOf(-120.2 to 38.5, -120.95 to 40.7, -126.453 to 43.252), pts)
        // Re-encoding the decoded points must give back the exact input string, and an empty
        // string decodes to no points.
        assertEquals(enc, encoderPolyline(pts))
        assertEquals(emptyList(), decoderPolyline(""))
    }

    @Test
    fun `memo RTF en texte, texte simple inchange`() {
        val rtf = "{\\rtf1\\ansi\\ansicpg1252\\deff0{\\fonttbl{\\f0\\fnil Arial;}}\\uc1\\pard\\f0\\fs20 " +
            "R\\'e9paration \\u8364? du joint\\par Ligne 2 \\{ok\\}\\par\r\n}"
        // The memo mixes a code-page escape, a Unicode escape and escaped braces; the last
        // paragraph break is dropped by trimEnd.
        assertEquals("Réparation € du joint\nLigne 2 {ok}", rtfVersTexte(rtf))
        assertEquals("déjà du texte", rtfVersTexte("déjà du texte"))
    }

    @Test
    fun `date jjmmaaaa en ISO, autre forme vide`() {
        assertEquals("2026-11-12", jjmmaaaaVersIso("12112026"))
        assertEquals("", jjmmaaaaVersIso("2026-11-12"))
    }

    @Test
    fun `lieux normalises et alias de sites`() {
        assertEquals("bourg en bresse", normaliserLieu(" Bourg-en-Bresse "))
        assertEquals("gonfreville l orcher", normaliserLieu("GONFREVILLE-L'ORCHER"))
        // Aliases are looked up by normalised key, so accents and hyphens in a site name make no
        // difference.
        assertEquals("Martigues", ALIAS_SITES[normaliserLieu("Lavéra")])
        assertEquals("Port-Jérôme-sur-Seine", ALIAS_SITES[normaliserLieu("Notre-Dame-de-Gravenchon")])
    }
}
