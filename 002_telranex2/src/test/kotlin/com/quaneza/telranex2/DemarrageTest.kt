package com.quaneza.telranex2

import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.model.JournalDevis
import com.quaneza.telranex2.model.SauvegardeDevis
import com.quaneza.telranex2.web.dossier.onglets.JournauxDevis
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DemarrageTest {
    @Test
    fun `une seconde instance cede la place et demande l'activation de la premiere`() {
        System.setProperty("user.home", Files.createTempDirectory("maison").toString())
        assertTrue(InstanceUnique.acquerir())
        assertFalse(InstanceUnique.acquerir())
        val limite = System.currentTimeMillis() + 5_000
        while (InstanceUnique.demandesActivation == 0 && System.currentTimeMillis() < limite) Thread.sleep(20)
        assertEquals(1, InstanceUnique.demandesActivation)
    }

    @Test
    fun `les journaux de devis sont des fichiers du dossier de donnees`() {
        val dossier = File(Files.createTempDirectory("donnees").toFile(), "journaux-devis")
        JournauxDevis.stockage = StockageFichiers(dossier)
        val j = JournalDevis("D-12").avec(SauvegardeDevis(horodatage = 1L, devis = Devis(numero = "D-12")))
        assertTrue(JournauxDevis.enregistrer(j))
        assertTrue(File(dossier, "D-12.json").isFile)
        assertEquals(1, JournauxDevis.charger("D-12").sauvegardes.size)
        JournauxDevis.effacer("D-12")
        assertEquals(emptyList(), JournauxDevis.charger("D-12").sauvegardes)
        assertNull(StockageFichiers(dossier).lire("absent"))
    }

    @Test
    fun `les versions se comparent nombre par nombre`() {
        assertTrue(MiseAJour.comparer("2.10", "2.9") > 0)
        assertTrue(MiseAJour.comparer("1.4", "1.4.1") < 0)
        assertEquals(0, MiseAJour.comparer("3.0", "3"))
        assertFalse(MiseAJour.actives) // hors paquet jpackage, rien ne se vérifie
    }
}
