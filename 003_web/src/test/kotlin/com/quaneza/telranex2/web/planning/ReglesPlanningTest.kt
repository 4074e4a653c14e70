/*
 * Unit tests for the planning helpers, which need no server: sector keys and labels, lane
 * assignment for overlapping slots, the descriptive-line regex and type-line detection, hour
 * conversion, duration applied to dates, and the map projection.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.runtime.mutableStateOf
import com.quaneza.telranex2.model.CreneauPlanning
import com.quaneza.telranex2.model.TypeInterventionPlanning
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ReglesPlanningTest {

    private fun creneau(id: Long, debut: String, fin: String) =
        CreneauPlanning(id, "", "", 0, 1, debut, fin, "", "", emptyList(), false, false)

    @Test
    fun `cles et libelles de secteur`() {
        // The key trims, lowercases and turns hyphens into spaces. It also maps some names to
        // another key: "Gand-Est" gives "grand est", "NORD" gives "saint pol sur mer" and "Loire"
        // gives "loire bretagne".
        assertEquals("grand est", cleSecteur("Gand-Est  "))
        assertEquals("saint pol sur mer", cleSecteur("NORD"))
        assertEquals("loire bretagne", cleSecteur("Loire"))
        assertEquals("nord est", cleSecteur("Nord Est"))
        // The label capitalises the first letter of each word and lowercases the rest.
        assertEquals("Saint Pol Sur Mer", libelleSecteur("SAINT POL SUR MER"))
    }

    @Test
    fun `couloirs - un chevauchement ouvre un couloir, des creneaux bout a bout le partagent`() {
        // Slot 1 (08–10) takes lane 0 and slot 2 (09–11) overlaps it, so it takes lane 1. Slot 3
        // (10–12) starts exactly when slot 1 ends, so it reuses lane 0, which makes 2 lanes.
        val (lignes, n) = couloirs(listOf(
            creneau(1, "08:00", "10:00"), creneau(2, "09:00", "11:00"), creneau(3, "10:00", "12:00"),
        ))
        assertEquals(2, n)
        assertEquals(mapOf(1L to 0, 2L to 1, 3L to 0), lignes)
        // An empty list still reports one lane.
        assertEquals(1, couloirs(emptyList()).second)
    }

    @Test
    fun `descriptif - lignes etiquetees et lignes de types`() {
        // The label and the value are captured, and the spaces after the colon are dropped.
        val m = LIGNE_ETIQUETEE.find("unité :  Four 2")!!
        assertEquals(listOf("unité", "Four 2"), m.groupValues.drop(1))
        assertNull(LIGNE_ETIQUETEE.find("Remarque : rien"))
        val types = listOf(TypeInterventionPlanning(1, "Bride"), TypeInterventionPlanning(2, "Bride DN100"),
            TypeInterventionPlanning(3, "Vanne"))
        // Type names may be joined by "+" or "et", and matching ignores case ("vanne").
        assertTrue(ligneDeTypes("Bride DN100 + vanne", types))
        assertTrue(ligneDeTypes("Bride et Vanne", types))
        // A word that is not a type name makes the line fail.
        assertFalse(ligneDeTypes("Bride chez Dupont", types))
        // A separator with no type around it is not a types line.
        assertFalse(ligneDeTypes(" + ", types))
    }

    @Test
    fun `heures - affichage et valeur serveur`() {
        // "930" is padded to "09:30", and an empty value shows as "00:00".
        assertEquals("09:30", versAffichage("930"))
        assertEquals("00:00", versAffichage(""))
        // A bare hour is padded to the four-digit HHMM form. Hour 25, minute 60 and an empty text
        // are refused with null.
        assertEquals("0900", versServeur("9"))
        assertEquals("0930", versServeur("9:30"))
        assertEquals("1745", versServeur("17:45"))
        assertNull(versServeur("25:00"))
        assertNull(versServeur("12:60"))
        assertNull(versServeur(""))
    }

    @Test
    fun `duree appliquee aux dates`() {
        val debut = mutableStateOf("2028-02-27")
        val fin = mutableStateOf("2028-02-27")
        // 3 days from 27 Feb 2028 ends on 29 Feb, because 2028 is a leap year and the start counts
        // as day 1.
        applyDuree(debut, 3, fin)
        assertEquals("2028-02-29", fin.value)
        // Déplacer le début garde la durée (3 jours) et passe l'année.
        changerDebut(3, debut, fin, "2027-12-31")
        assertEquals("2027-12-31" to "2028-01-02", debut.value to fin.value)
        // Une date illisible est gardée en début, la fin ne bouge pas.
        changerDebut(3, debut, fin, "xx")
        assertEquals("2028-01-02", fin.value)
    }

    @Test
    fun `projection de la carte`() {
        // The frame's top-left corner (lon -5.3, lat 51.2) lands exactly on the offsets 10 and 5.
        val coin = projeter(10.0, 20.0, 5.0, -5.3, 51.2)
        assertEquals(10f to 5f, coin.x to coin.y)
        val bas = projeter(0.0, 20.0, 0.0, -5.3, 41.25)
        // (51.2 − 41.25) × 20 = 199, the bottom edge of the frame.
        assertEquals(199f, bas.y, 0.01f)
        // Le contour de la France tient dans le cadre lon -5.3…9.7, lat 41.25…51.2.
        val largeur = 15 * kotlin.math.cos(46.5 * Math.PI / 180) * 20
        // Each contour is a flat array of alternating lon and lat values, so it is read in pairs.
        CONTOUR_FRANCE.forEach { c ->
            for (i in c.indices step 2) {
                val p = projeter(0.0, 20.0, 0.0, c[i].toDouble(), c[i + 1].toDouble())
                assertTrue(p.x in 0f..largeur.toFloat() && p.y in 0f..199f, "${c[i]}, ${c[i + 1]}")
            }
        }
    }
}
