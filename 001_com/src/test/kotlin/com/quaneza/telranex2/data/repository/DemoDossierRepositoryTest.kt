/*
 * Checks DemoDossierRepository through the DossierRepository interface on demo dossier 1594:
 * bilans saved by reinjection number, removal of a design-office document and a CCPU sheet, and
 * the signed-bilan check per revision. A new repository is built for each test instance, so
 * changes made by one test do not reach another.
 */
package com.quaneza.telranex2.data.repository

import com.quaneza.telranex2.model.EtatControle
import com.quaneza.telranex2.model.TypeDocumentBE
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Les travaux du mode démo, tels que les écrans les appellent. */
class DemoDossierRepositoryTest {

    private val repo: DossierRepository = DemoDossierRepository()

    @Test
    fun `bilans enregistres par numero de reinjection, un numero existant remplace en place`() = runTest {
        val demo = repo.bilans(1594).single()
        repo.enregistrerBilan(1594, demo.copy(numeroReinjection = 1))
        // This copy keeps reinjection number 0, so the save replaces the existing bilan in place
        // and the list stays at two entries.
        repo.enregistrerBilan(1594, demo.copy(observations = "remplacé"))
        assertEquals(listOf(0, 1), repo.bilans(1594).map { it.numeroReinjection })
        assertEquals("remplacé", repo.bilans(1594).first().observations)
    }

    @Test
    fun `BE - suppression d'un document`() = runTest {
        assertTrue(repo.bureauEtudes(1594).documents.first { it.type == TypeDocumentBE.PLAN_FAB }.present)
        repo.supprimerDocumentBE(1594, TypeDocumentBE.PLAN_FAB)
        assertFalse(repo.bureauEtudes(1594).documents.first { it.type == TypeDocumentBE.PLAN_FAB }.present)
    }

    @Test
    fun `CCPU - suppression d'une ligne`() = runTest {
        repo.supprimerTole(1594, 1)
        assertEquals(listOf(2L), repo.ccpu(1594).toles.map { it.id })
    }

    @Test
    fun `controle - bilan signe selon la revision`() = runTest {
        fun signe(c: com.quaneza.telranex2.model.ControleDossier) = c.bilan.single { it.libelle == "Bilan signé" }.etat
        assertEquals(EtatControle.MANQUANT, signe(repo.controle(1594, 0)))
        // The check reports MANQUANT before bilans is read and OK right after, so this read
        // changes what controle returns.
        repo.bilans(1594)
        assertEquals(EtatControle.OK, signe(repo.controle(1594, 0)))
        repo.enregistrerBilan(1594, repo.bilans(1594).single().copy(numeroReinjection = 2, signe = false))
        // Saving an unsigned bilan at reinjection 2 raises revisionMax to 2, and the check at
        // revision 2 finds it unsigned.
        val r2 = repo.controle(1594, 2)
        assertEquals(EtatControle.MANQUANT, signe(r2))
        assertEquals(2, r2.revisionMax)
    }
}
