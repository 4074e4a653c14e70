/*
 * Unit tests of the rules under the devis editor: totals and rounding, `GestionIndices`,
 * `SauvegardeAuto`, travel cost, agency addresses and PDF page breaks. `avecStockage` swaps
 * `JournauxDevis.stockage` for a map in memory and restores the previous value afterwards. Because
 * of this, a second instance reading the same devis sees what the first one wrote. The PDFs are
 * parsed with PDFBox one page at a time, so the checks can cover headers, footers and line order
 * across page breaks.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import com.quaneza.atelierpresto.saveSetting
import com.quaneza.telranex2.model.DetailsDebitMatiere
import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.model.HistoriqueIndices
import com.quaneza.telranex2.model.Itineraire
import com.quaneza.telranex2.model.JournalDevis
import com.quaneza.telranex2.model.LigneCoutFab
import com.quaneza.telranex2.model.LigneDevis
import com.quaneza.telranex2.model.MotifSauvegarde
import com.quaneza.telranex2.model.SauvegardeDevis
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.jupiter.api.Test
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Les règles sous l'éditeur de devis : totaux, indices, sauvegardes, déplacement, PDF. */
class ReglesChiffrageTest {

    // Journaux et indices en mémoire, le temps du test.
    private fun avecStockage(test: () -> Unit) {
        // The previous storage is restored in `finally`, even when the test throws.
        val avant = JournauxDevis.stockage
        val m = mutableMapOf<String, String>()
        // Each journal is kept as JSON text under its key; reading an unknown key gives null.
        JournauxDevis.stockage = object : StockageJournaux {
            override fun lire(cle: String) = m[cle]
            override fun ecrire(cle: String, json: String) { m[cle] = json }
            override fun supprimer(cle: String) { m.remove(cle) }
        }
        try { test() } finally { JournauxDevis.stockage = avant }
    }

    @Test
    fun `totaux du devis et arrondis des prix de transport`() {
        val l = listOf(LigneDevis(1, moFo = "FO", quantite = 2.0, prixVente = 100.0), LigneDevis(2, moFo = "MO", quantite = 3.0, prixVente = 50.0))
        val d = Devis(lignes = l, remiseGlobale = 10.0, totalHtFo = 999.0)
        // 2 × 100 + 3 × 50 = 350 HT, split into FO 200 and MO 150, and 350 less 10 % = 315. The
        // entered `totalHtFo` of 999 is ignored while every line is classed.
        assertEquals(listOf(350.0, 200.0, 150.0, 315.0), listOf(d.totalHt, d.totalFo, d.totalMo, d.totalRemise))
        // Une ligne non classée : les totaux MO/FO reviennent à la saisie.
        val e = d.copy(lignes = l + LigneDevis(3, quantite = 1.0))
        assertEquals(999.0, e.totalFo)
        assertNull(e.totalMo)
        // Arrondi au centime après chaque étape : 100 + 12,47 % = 112,47, puis × 1,3 = 146,21.
        assertEquals(112.47, avecCarburant(100.0, 12.47))
        assertEquals(146.21, vente(100.0, 12.47, 1.3))
    }

    @Test
    fun `indices, suivant, fusion avec le serveur et retour`() = avecStockage {
        // The name passed in is the user recorded with each version.
        val g = GestionIndices("Ana")
        g.demarrer("7001")
        val d1 = Devis(numero = "7001", indice = 1, lignes = listOf(LigneDevis(5, designation = "A")))
        // Le serveur connaît déjà l'indice 3 ; l'historique d'un autre devis est ignoré.
        g.fusionner(HistoriqueIndices("7001").avec(d1.copy(indice = 3), 10, "Bob").versJson())
        g.fusionner(HistoriqueIndices("7002").avec(d1.copy(indice = 8), 10, "Bob").versJson())
        // The highest known indice is 3, so the next one is 4.
        assertEquals(4, g.prochainIndice(d1))
        val d4 = g.nouvelIndice(d1)
        assertEquals(4, d4.indice)
        // L'indice 1 est figé, et relu du stockage local par une autre instance.
        assertEquals(listOf(1, 3), GestionIndices("Bob").apply { demarrer("7001") }.historique!!.versions.map { it.indice })
        // Goes back from indice 4, whose lines have been changed, to the stored version 1.
        val r = g.revenir(d4.copy(lignes = listOf(LigneDevis(6, designation = "B"))), g.historique!!.version(1)!!)
        assertEquals(1, r.indice)
        // The restored line keeps designation "A", but its id becomes -1 instead of 5.
        assertEquals(listOf(-1L to "A"), r.lignes.map { it.id to it.designation })
        // Indice 4 stays in the history after going back.
        assertEquals(listOf(1, 3, 4), g.historique!!.versions.map { it.indice })
    }

    @Test
    fun `sauvegarde auto seulement sur changement, et fusion du journal serveur`() = avecStockage {
        val a = SauvegardeAuto("Ana")
        val d0 = Devis(numero = "7001")
        // Before `demarrer` there is no journal, so nothing is saved.
        assertFalse(a.sauvegarder(d0.copy(remarque = "x"), MotifSauvegarde.AUTO))
        // Starting records the OUVERTURE entry.
        a.demarrer(d0)
        // An unchanged devis is not saved again.
        assertFalse(a.sauvegarder(d0, MotifSauvegarde.AUTO))
        val d1 = d0.copy(remiseGlobale = 5.0)
        assertTrue(a.sauvegarder(d1, MotifSauvegarde.AUTO))
        // The same change saved twice yields a single AUTO entry.
        assertFalse(a.sauvegarder(d1, MotifSauvegarde.AUTO))
        assertEquals(listOf(MotifSauvegarde.OUVERTURE, MotifSauvegarde.AUTO), a.journal!!.sauvegardes.map { it.motif })
        a.fusionner(JournalDevis("7001", listOf(SauvegardeDevis(1, "Bob", MotifSauvegarde.MANUELLE, d0))).versJson())
        a.fusionner(JournalDevis("7002", listOf(SauvegardeDevis(2, "Bob", MotifSauvegarde.MANUELLE, d0))).versJson())
        // After the merge Bob's entry comes before the two local ones, and the 7002 journal is
        // ignored.
        assertEquals(listOf("Bob", "Ana", "Ana"), a.journal!!.sauvegardes.map { it.utilisateur })
        // The merged journal is also written to storage.
        assertEquals(a.journal, JournauxDevis.charger("7001"))
        // Un devis neuf (« nouveau-… ») garde son journal quand il reçoit son numéro.
        val n = SauvegardeAuto("Ana")
        val neuf = Devis(idDossierTelranex = 24101)
        n.demarrer(neuf)
        n.sauvegarder(neuf.copy(remarque = "x"), MotifSauvegarde.AUTO)
        // Starting again with the numbered devis moves the two entries, OUVERTURE and AUTO, to key
        // 7010.
        n.demarrer(neuf.copy(numero = "7010", remarque = "x"))
        assertEquals("7010" to 2, n.journal!!.cle to n.journal!!.sauvegardes.size)
    }

    @Test
    fun `cout d'un deplacement selon le vehicule et l'agence`() {
        val home = System.getProperty("user.home")
        System.setProperty("user.home", Files.createTempDirectory("deplacement").toString())
        // `user.home` points at a temporary directory while the agency settings are read and
        // written, and is restored afterwards.
        try { deplacement() } finally { System.setProperty("user.home", home) }
    }

    private fun deplacement() {
        // 50 000 m and 3 600 s one way, which makes the 100 km round trip and 2 h used below;
        // tolls are 10 for class 1 and 16 for class 2.
        val it = Itineraire("Lyon", "Feyzin", 50_000, 3600, peages = 10.0, trace = emptyList(), source = "", peagesClasse2 = 16.0)
        val consos = mutableStateMapOf<Vehicule, Double?>(Vehicule.MASTER to 10.0, Vehicule.PARTICULIER to 6.0)
        // Two technicians; the outbound tolls are taken for the vehicle's toll class.
        val tr = Trajet(0, "Lyon", "Lyon, France", Vehicule.MASTER, 2.0).apply { itineraire = it; peagesAller = it.peagesPour(vehicule) }
        // The arguments are the consumption per vehicle, the diesel price, the petrol price, the
        // hourly rate and the trip.
        fun c() = cout(consos, mutableStateOf(2.0), mutableStateOf(1.5), mutableStateOf(60.0), tr)!!
        // 100 km aller-retour à 10 L/100 de gazole à 2 € ; péages classe 2 ; 2 h × 2 techniciens à 60 €.
        assertEquals(listOf(20.0, 32.0, 4.0, 240.0, 292.0), c().let { listOf(it.carburant, it.peages, it.heuresHommes, it.temps, it.total) })
        tr.vehicule = Vehicule.PARTICULIER
        tr.peagesAller = it.peagesPour(tr.vehicule)
        // 6 L d'essence à 1,50 € ; péages classe 1.
        assertEquals(listOf(9.0, 20.0), c().let { listOf(it.carburant, it.peages) })
        // Agence : l'adresse enregistrée pour elle, sinon celle par défaut de sa clé de secteur.
        assertEquals("Saint-Pol-sur-Mer, Dunkerque, France", adresseAgence("Saint Pol Sur Mer"))
        // An agency with neither a saved nor a default address gives an empty string.
        assertEquals("", adresseAgence("Grand Est"))
        // The key is `deplacement.adresse.` followed by the lowercased agency name.
        saveSetting("deplacement.adresse.lyon", "Feyzin, France")
        assertEquals("Feyzin, France", adresseAgence("Lyon"))
    }

    /**
     * Extracts the text of each page on its own; PDFBox numbers pages from 1.
     */
    private fun pages(pdf: ByteArray): List<String> = Loader.loadPDF(pdf).use { doc ->
        (1..doc.numberOfPages).map { n -> PDFTextStripper().apply { startPage = n; endPage = n }.getText(doc) }
    }

    @Test
    fun `sauts de page des PDF compta et cout de fabrication`() {
        // Sixty lines force at least one page break.
        val d = Devis(numero = "7001", indice = 2,
            lignes = (1..60).map { LigneDevis(it.toLong(), designation = "Ligne $it", moFo = "FO", quantite = 1.0, prixVente = 10.0) })
        val compta = pages(DevisComptaPdf.build(d))
        assertTrue(compta.size >= 2 && compta.first().contains("DÉTAILS DEVIS"))
        compta.forEachIndexed { i, p ->
            assertTrue("Page : ${i + 1}/${compta.size}" in p)
            if ("Ligne " in p) assertTrue("Désignation" in p)
        }
        // Every line number shows up exactly once and in order, so none is lost or repeated at a
        // break.
        assertEquals((1..60).toList(), compta.flatMap { p -> Regex("Ligne (\\d+)").findAll(p).map { it.groupValues[1].toInt() } })
        // The imputation block is on the last page, and the total comes after the last line.
        assertTrue("IMPUTATION" in compta.last() && compta.joinToString("").substringAfter("Ligne 60").contains("MONTANT TOTAL HT EN EURO"))

        // Eighty pieces force a break in the fabrication-cost PDF.
        val fab = pages(CalculCoutFabPdf.build(DetailsDebitMatiere(lignes = (1..80).map { LigneCoutFab(it.toLong(), "Pièce $it", 1.0, 2.0) }),
            null, "24101", 0L))
        assertTrue(fab.size >= 2 && fab.first().contains("Calcul coût de fabrication"))
        fab.forEachIndexed { i, p ->
            assertTrue("Page ${i + 1}" in p)
            if ("Pièce " in p) assertTrue("Désignation" in p)
        }
        assertEquals((1..80).toList(), fab.flatMap { p -> Regex("Pièce (\\d+)").findAll(p).map { it.groupValues[1].toInt() } })
    }
}
