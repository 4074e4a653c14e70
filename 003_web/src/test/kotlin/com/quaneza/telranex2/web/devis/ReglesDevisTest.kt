/*
 * Unit tests of the pure rules behind the Devis screen, fed DevisResume values built in place. Day
 * number 20000 acts as today, and il_y_a turns an age in days into an ISO date, so the 15-day
 * boundary of relances and recent quotes is hit exactly.
 */
package com.quaneza.telranex2.web.devis

import com.quaneza.telranex2.model.DevisResume
import com.quaneza.telranex2.web.components.isoDepuisJours
import kotlin.test.Test
import kotlin.test.assertEquals

/** Les règles de l'écran Devis : classement des clients, relances, récents par jour, grille. */
class ReglesDevisTest {
    private val jour = 20_000L
    private fun il_y_a(n: Long) = isoDepuisJours(jour - n)

    @Test
    fun `classement des clients par montant, signes par attachement ou statut`() {
        // For client A, quote 1 counts as signed through attachementSigne and quote 2 through
        // statut 3; quote 3 does not count. That gives 2 signed worth 100 + 200 = 300 out of 600,
        // and B comes first with the larger total.
        val stats = statsClients(listOf(
            DevisResume(1, "A", totalHt = 100.0, attachementSigne = true),
            DevisResume(2, "A", totalHt = 200.0, statut = 3),
            DevisResume(3, "A", totalHt = 300.0, statut = 2),
            DevisResume(4, "B", totalHt = 1000.0),
        ))
        assertEquals(listOf(StatClient("B", 1, 1000.0, 0, 0.0), StatClient("A", 3, 600.0, 2, 300.0)), stats)
        // For A the rate 2 of 3 gives 66, which means it is truncated rather than rounded to 67.
        assertEquals(listOf(0, 66), stats.map { it.taux })
    }

    @Test
    fun `relances au-dela de 15 jours, recents a 15 jours ou moins`() {
        val devis = listOf(
            DevisResume(1, date = il_y_a(16), statut = 2), DevisResume(2, date = il_y_a(15), statut = 2),
            DevisResume(3, date = il_y_a(40), statut = 1), DevisResume(4, date = "", statut = 2),
            DevisResume(5, date = il_y_a(30), statut = 2), DevisResume(6, date = il_y_a(15), statut = 1),
        )
        // Relances keep statut 2 quotes older than 15 days, oldest first: 5 at 30 days, then 1 at
        // 16. Quote 2 at exactly 15 days, quote 4 with no date and quote 3 with statut 1 are left
        // out.
        assertEquals(listOf(5L, 1L), relances(devis, jour).map { it.id })
        // Only the 15-day-old quotes fall within the window, and they form one day group listing 6
        // then 2 whatever their statut.
        assertEquals(listOf(il_y_a(15) to listOf(6L, 2L)), recentsParJour(devis, jour).map { (j, l) -> j to l.map { it.id } })
    }

    @Test
    fun `grille filtree par statut et client, triee par date ou montant`() {
        val devis = listOf(
            DevisResume(1, "A", date = "2026-01-02", totalHt = 50.0, statut = 1),
            DevisResume(2, "B", date = "2026-03-01", totalHt = 10.0, statut = 3),
            DevisResume(3, "A", date = "2026-02-01", totalHt = 90.0, statut = 4),
            DevisResume(4, "A", date = "2026-02-01", totalHt = 20.0, statut = 2),
        )
        // Sorted by date, the newest comes first. The two quotes dated 2026-02-01 come out as 4
        // then 3.
        assertEquals(listOf(2L, 4L, 3L, 1L), devisGrille(devis, emptySet(), null, Tri.DATE).map { it.id })
        assertEquals(listOf(3L, 1L, 4L, 2L), devisGrille(devis, emptySet(), null, Tri.MONTANT).map { it.id })
        // Statuts 1 and 2 pass the DEVIS and PRE_ACCORD filter, and the client filter drops B.
        // Statut 0 also maps to DEVIS.
        assertEquals(listOf(4L, 1L), devisGrille(devis, setOf(StatutDevis.DEVIS, StatutDevis.PRE_ACCORD), "A", Tri.DATE).map { it.id })
        assertEquals(StatutDevis.DEVIS, DevisResume(9, statut = 0).statutDevis)
    }
}
