/*
 * Runs the program's clients (MypressoDossierRepository over TelranexApi, ThorApi and PresenceApi)
 * against local HTTP servers made by Serveurs, checking what they read and what they write. A
 * backend is obtained per test instance and stopped after each test, while other servers are made
 * inside a test through avec, which stops them in every case. Most tests write and then read back,
 * so they check the stored state as well as the decoding. Expected values come from the data those
 * servers hold, such as dossier 24101 or Thor user jmartin.
 */
package com.quaneza.telranex2.data

import com.quaneza.telranex2.data.api.Connecte
import com.quaneza.telranex2.data.api.PresenceApi
import com.quaneza.telranex2.data.api.StatutThor
import com.quaneza.telranex2.data.api.TelranexApi
import com.quaneza.telranex2.data.api.ThorApi
import com.quaneza.telranex2.data.api.ThorSessionExpiree
import com.quaneza.telranex2.data.repository.MypressoDossierRepository
import com.quaneza.telranex2.model.BilanIntervention
import com.quaneza.telranex2.model.CriteresDossiers
import com.quaneza.telranex2.model.DetailsDebitMatiere
import com.quaneza.telranex2.model.EtatControle
import com.quaneza.telranex2.model.EtatDossier
import com.quaneza.telranex2.model.LigneCoutFab
import com.quaneza.telranex2.model.MoyenFourni
import com.quaneza.telranex2.model.ReceptionTravaux
import com.quaneza.telranex2.model.Renforts
import com.quaneza.telranex2.model.ReponseTransformationForfait as Forfait
import com.quaneza.telranex2.model.Signature
import com.quaneza.telranex2.model.TypeDocumentBE
import com.quaneza.telranex2.stubs.ServeurStub
import com.quaneza.telranex2.stubs.Serveurs
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Les clients du programme (dépôt Mypresso, Thor, présence) contre les serveurs de remplacement. */
class ClientsServeursTest {
    /**
     * JUnit 5 makes one instance per test method by default, so each test gets the backend from
     * this call, and arreter stops it afterwards.
     */
    private val backend = Serveurs.backend()
    private val repo = MypressoDossierRepository(TelranexApi(backend.url))

    @AfterEach fun arreter() = backend.arreter()

    /**
     * Blocks the test thread until the suspending body returns, because the calls are real
     * requests to local servers.
     */
    private fun test(bloc: suspend () -> Unit) = runBlocking { bloc() }
    /**
     * The server is stopped in finally, so a failed assertion does not leave it running for the
     * next test.
     */
    private fun avec(serveur: ServeurStub, bloc: suspend (ServeurStub) -> Unit) = test { try { bloc(serveur) } finally { serveur.arreter() } }
    /**
     * Reads bytes 1 to 3 of a downloaded file as text, which are "PNG" or "PDF" in those formats'
     * headers; a null file gives null.
     */
    private fun ByteArray?.signature() = this?.copyOfRange(1, 4)?.decodeToString()

    /**
     * The numeroDi criterion is given with spaces around it and still finds exactly one dossier.
     * The counters are filtered to values above 0, so the assertion does not depend on which empty
     * states the map lists.
     */
    @Test fun `recherche de dossiers, compteurs et entete`() = test {
        assertEquals(listOf(24105L, 24101L), repo.dossiers(CriteresDossiers(societe = "raffinerie")).map { it.id })
        val parDi = repo.dossiers(CriteresDossiers(numeroDi = " 24102 ")).single()
        assertEquals("Pétrochimie de Berre" to "2026-01-19", parDi.client to parDi.date)
        assertEquals(mapOf(EtatDossier.EN_COURS to 2, EtatDossier.ANNULE to 1, EtatDossier.TERMINE to 1, EtatDossier.ATTENTE_CLIENT to 1),
            repo.compteursEtats()!!.filterValues { it > 0 })
        assertEquals("C26-0412", repo.entete(24101).numeroDossier)
    }

    /**
     * Writes a changed information request and reads it back, and whole-object equality checks
     * every field, nested sections included.
     */
    @Test fun `DI enregistree puis relue a l'identique, controle du dossier`() = test {
        val di = repo.demandeInfos(24103)
        assertEquals("Hervé Chabert", di.demandeur)
        val modifiee = di.copy(civiliteDemandeur = "Mme", demandeur = "Anne Chabert", pressionService = 7.5,
            assemblageBoulonne = di.assemblageBoulonne.copy(actif = true, nombreBoulons = 8, seriePN = "PN 16"),
            moyens = di.moyens.copy(echafaudage = MoyenFourni(requis = true, parClient = true)),
            validation = di.validation.copy(technicienNom = "Luc Morel", technicienDate = "2026-04-09"))
        repo.enregistrerDemandeInfos(24103, modifiee)
        assertEquals(modifiee, repo.demandeInfos(24103))
        // The second argument of controle is the revision, 0 here, and the expected states come
        // from the backend's data for 24101.
        val controle = repo.controle(24101, 0)
        assertEquals(EtatControle.MANQUANT, controle.bilan.single { it.libelle == "Signature client" }.etat)
        assertEquals(EtatControle.OK, controle.demandeInfos.single { it.libelle == "Visa technicien" }.etat)
    }

    /**
     * Adds a bilan at reinjection 1 next to the existing one at 0, then deletes it by dossier and
     * reinjection number.
     */
    @Test fun `bilans - liste, enregistrement relu puis suppression`() = test {
        assertEquals(listOf("PR-COL-07"), repo.bilans(24101).map { it.procedures })
        val nouveau = BilanIntervention(numeroReinjection = 1, date = "2026-12-01", demandeur = "Marc Dubreuil", procedures = "PR-REI-02",
            referencesPate = listOf("P-300", "", "", ""), quantiteBatons = 4, reception = ReceptionTravaux.AVEC_RESERVES,
            natureReserves = "Suintement", renforts = Renforts(collierRetenue = 1, barreaux = 2, autre = "Cale", autreNombre = 1),
            signatureClient = Signature("M. Dubreuil", "2026-12-01", "iVBORw0KGgo"), signe = true)
        repo.enregistrerBilan(24101, nouveau)
        val relu = repo.bilans(24101).single { it.numeroReinjection == 1 }
        // idBilan is given by the server on save, so it is taken from the read-back before
        // comparing, and every other field must return unchanged.
        assertEquals(nouveau.copy(idBilan = relu.idBilan), relu)
        repo.supprimerBilan(24101, 1)
        assertEquals(listOf(0), repo.bilans(24101).map { it.numeroReinjection })
    }

    /**
     * Photo lists can hold null slots, which is why croquis is filtered and the other families are
     * read by index with ?.
     */
    @Test fun `photos rangees par famille et photo HD`() = test {
        val p = repo.prisesDeCotes(24101)
        assertEquals(listOf(1L, 2L), p.croquis.filterNotNull().map { it.id })
        assertEquals(10L, p.photosPostIntervention[0]?.id)
        assertEquals(14L, p.photosReception[0]?.id)
        assertEquals("PNG", repo.photoHd(24101, 10).signature())
    }

    /**
     * Deleting PLAN_FAB turns its PDF into null and clears its present flag. The two CCPU
     * deletions then leave only stud/nut T1 and no sheet.
     */
    @Test fun `bureau d'etudes - PDF puis suppression du document, et CCPU`() = test {
        assertTrue(repo.bureauEtudes(24101).documents.single { it.type == TypeDocumentBE.PLAN_FAB }.present)
        assertEquals("PDF", repo.pdfDocumentBE(24101, TypeDocumentBE.PLAN_FAB).signature())
        assertEquals("PDF", repo.noteDeCalculR0(24101).signature())
        repo.supprimerDocumentBE(24101, TypeDocumentBE.PLAN_FAB)
        assertNull(repo.pdfDocumentBE(24101, TypeDocumentBE.PLAN_FAB))
        assertTrue(!repo.bureauEtudes(24101).documents.single { it.type == TypeDocumentBE.PLAN_FAB }.present)
        assertEquals(listOf("T1", "T2"), repo.ccpu(24101).tigesEcrous.map { it.repere })
        repo.supprimerTigeEcrou(24101, 2)
        repo.supprimerTole(24101, 1)
        val ccpu = repo.ccpu(24101)
        assertEquals(listOf("T1"), ccpu.tigesEcrous.map { it.repere })
        assertEquals(emptyList(), ccpu.toles)
    }

    @Test fun `attachements, PDF et transformation en forfait par etapes`() = test {
        val atts = repo.attachements(24102)
        assertEquals(listOf(4102L, 4103L), atts.liste.map { it.id })
        // Le serveur envoie aussi ses drapeaux en texte « 1 ».
        assertEquals(listOf(true, true), atts.liste.last().let { listOf(it.envoiCompta, it.ponticelli) })
        assertTrue(atts.afficherEnvoiPonti)
        assertEquals("PDF", repo.attachementPdf(24101, 4101, 0).signature())
        // With no answers, the server asks for a choice, and its parameter name with the last
        // option's value becomes the next call's answer map.
        val mode = assertIs<Forfait.ChoixRequis>(repo.transformationForfait(24101, 4101, 0, emptyMap()))
        assertEquals(7290.0, mode.montantTotalAvecPvHt)
        val choix = mapOf(mode.parametre to mode.options.last().valeur)
        val confirmation = assertIs<Forfait.ChoixRequis>(repo.transformationForfait(24101, 4101, 0, choix))
        // The choice is followed by a confirmation request, and answering it with 1 completes the
        // conversion into quote 7001.
        val fait = assertIs<Forfait.Succes>(repo.transformationForfait(24101, 4101, 0, choix + (confirmation.parametre to 1)))
        assertEquals(7290.0 to 7001L, fait.montantHt to fait.idDevis)
        // A further call with no answers reports nothing to change, so the server keeps the
        // conversion between calls.
        assertIs<Forfait.AucuneModif>(repo.transformationForfait(24101, 4101, 0, emptyMap()))
    }

    @Test fun `journal du plus recent au plus ancien et detail d'un evenement`() = test {
        assertEquals(listOf(8803L, 8802L, 8801L), repo.journal(24101).map { it.id })
        // The detail is read by event id alone, with no dossier number.
        val detail = repo.detailEvenement(8801)!!
        assertEquals("07:42" to "Pression relevée 21 bar au collier.", detail.heure to detail.description)
    }

    @Test fun `debit matiere lu, enregistre puis PDF, et pointages FAB`() = test {
        val dm = repo.detailsDebitMatiere(24101)
        assertEquals("Collier en deux demi-coquilles", dm.observations)
        // No debit PDF exists before the save, and one exists after it (checked below).
        assertNull(repo.pdfDocumentBE(24101, TypeDocumentBE.DEBIT_MATIERE))
        val lignes = dm.lignes.take(1) + LigneCoutFab(0, "Usinage", 3.0, 70.0)
        assertEquals("Débit matière enregistré (total fab 394,80 €).",
            repo.enregistrerDebitMatiere(24101, dm.copy(lignes = lignes, observations = "Soudure TIG")))
        val relu = repo.detailsDebitMatiere(24101)
        assertEquals(listOf("Collier acier P265GH", "Usinage") to "Soudure TIG", relu.lignes.map { it.designation } to relu.observations)
        assertEquals("PDF", repo.pdfDocumentBE(24101, TypeDocumentBE.DEBIT_MATIERE).signature())
        val p = repo.pointagesFab(24101)
        // Ids are not in ascending order, so the list keeps whatever order the server gives.
        assertEquals(listOf(9104L, 9103L, 9101L, 9102L), p.lignes.map { it.id })
        assertEquals(630 to 150, p.minutesHn to p.minutesHs)
    }

    /**
     * The system property points the transport services at this test's server, and finally clears
     * it so no later test inherits it.
     */
    @Test fun `transport - coursiers, Geodis, communes, itineraire avec peages, carburants et carte`() = avec(Serveurs.services()) { s ->
        System.setProperty("telranex.services.url", s.url)
        try {
            assertEquals(76.5, repo.prixCoursiers().courses.first().achatAvecCarburant)
            assertEquals(25.11, repo.tarifGeodis(69, 25))
            assertEquals(listOf("Bourg-en-Bresse" to 1, "Bourgoin-Jallieu" to 38), repo.communes("bourg").map { it.nom to it.departement })
            val it = repo.itineraire("Lyon", "Marseille")
            assertEquals(348_600L, it.distanceMetres)
            assertEquals(Triple(29.63, 44.62, "Google"), Triple(it.peages, it.peagesClasse2, it.sourcePeages))
            // Trace points are (longitude, latitude) pairs, so 4.8351 is the longitude.
            assertEquals(4.8351 to 45.758, it.trace.first())
            assertEquals(1.685, repo.prixCarburants().gazole)
            assertEquals("PNG", repo.carteGoogle(listOf(it.trace), 300, 200).signature())
        } finally {
            System.clearProperty("telranex.services.url")
        }
    }

    @Test fun `Thor - connexion, outils par statut, fiche, controles, prets, fichiers, compteurs, jeton perime`() = avec(Serveurs.thor()) { s ->
        val thor = ThorApi(s.url)
        assertEquals("Identifiant ou mot de passe incorrect", assertFailsWith<IllegalStateException> { thor.connecter("jmartin", "x") }.message)
        // The login is sent with spaces around it and the connection still succeeds; the token j
        // is passed to every later call.
        val j = thor.connecter(" jmartin ", "outils2024").jeton
        assertEquals(listOf("MANO-12"), thor.outils(j, StatutThor.INTERDIT).map { it.identification })
        assertEquals("Paul Girard", thor.outils(j, StatutThor.ACTIF).single { it.id == 103L }.detenteur)
        assertEquals("Aiguille bloquée", thor.fiche(j, 104).interditMotif)
        assertEquals(listOf(5003L), thor.controles(j, 102).map { it.id })
        assertEquals(listOf("Karim Benali"), thor.prets(j, 101).map { it.emprunteur })
        val fichier = thor.fichiersControle(j, 5001).first()
        // The size listed for a control file must equal the number of bytes downloaded.
        assertEquals(fichier.taille.toInt(), thor.contenuFichier(j, fichier.id).size)
        assertEquals(6 to 1, thor.compteurs(j).let { it.tous to it.fnc })
        // An unknown token must surface as ThorSessionExpiree, not as a generic failure.
        assertFailsWith<ThorSessionExpiree> { thor.outils("perime", StatutThor.ACTIF) }
    }

    @Test fun `presence - signal des connectes puis depart`() = avec(Serveurs.presence(cle = "c")) { s ->
        val api = PresenceApi(s.url, "c")
        api.signaler(Connecte("poste-1", "jdupont", devis = listOf(7001)))
        // Each signal returns the instances currently connected, and after partir poste-1 is no
        // longer among them.
        assertEquals(listOf("poste-1", "poste-2"), api.signaler(Connecte("poste-2", "mmartin")).map { it.instance })
        api.partir("poste-1")
        assertEquals(listOf("poste-2"), api.signaler(Connecte("poste-2", "mmartin")).map { it.instance })
        assertFailsWith<Exception> { PresenceApi(s.url, "mauvaise").signaler(Connecte("poste-3", "x")) }
    }

    @Test fun `route absente (404) lue par defaut et signalee par webservicesManquants`() = test {
        // The backend under /ancien lacks the journal route: the read returns an empty list
        // instead of failing, and the missing route is recorded by name.
        val ancien = MypressoDossierRepository(TelranexApi("${backend.url}/ancien"))
        assertEquals(emptyList(), ancien.journal(24101))
        assertEquals(setOf("journal_alerte_colmatage"), ancien.webservicesManquants())
    }

    @Test fun `enregistrement refuse - le faultstring du serveur parvient a l'appelant`() = test {
        // The server's fault text reaches the caller unchanged as the exception message.
        val refus = assertFailsWith<IllegalStateException> { repo.enregistrerDemandeInfos(99999, repo.demandeInfos(24101)) }
        assertEquals("Dossier n° 99999 inconnu : enregistrement refusé.", refus.message)
    }
}
