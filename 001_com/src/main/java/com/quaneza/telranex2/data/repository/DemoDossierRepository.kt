/*
 * Serves fixed demo dossiers from memory, and every call waits 150 ms through delay before
 * answering. Reads of per-dossier data use getOrPut, so the first read for an id builds demo
 * content and later reads return whatever was stored since. Writes replace map entries. Deletes of
 * BE documents and CCPU rows first call the matching read so the seed exists before it is changed.
 * controle takes its "Bilan signé" state from the bilans map, so its result depends on earlier
 * bilan reads and saves.
 */
package com.quaneza.telranex2.data.repository

import com.quaneza.telranex2.model.AssemblageBoulonne
import com.quaneza.telranex2.model.BilanIntervention
import com.quaneza.telranex2.model.BureauEtudes
import com.quaneza.telranex2.model.Ccpu
import com.quaneza.telranex2.model.ControleDossier
import com.quaneza.telranex2.model.CriteresDossiers
import com.quaneza.telranex2.model.DemandeInfos
import com.quaneza.telranex2.model.DocumentBE
import com.quaneza.telranex2.model.DossierEntete
import com.quaneza.telranex2.model.DossierResume
import com.quaneza.telranex2.model.EtatControle
import com.quaneza.telranex2.model.Fichier
import com.quaneza.telranex2.model.InterventionPrevue
import com.quaneza.telranex2.model.PointControle
import com.quaneza.telranex2.model.PrisesDeCotes
import com.quaneza.telranex2.model.StatutDossier
import com.quaneza.telranex2.model.TigeEcrou
import com.quaneza.telranex2.model.Tole
import com.quaneza.telranex2.model.TypeDocumentBE
import kotlinx.coroutines.delay

/**
 * Mode démo : dossiers fictifs conservés en mémoire, avec une latence simulée.
 */
class DemoDossierRepository : DossierRepository {

    /**
     * The only source for dossiers and entete; the list never changes, so any id not listed here
     * makes entete throw.
     */
    private val resumes: List<DossierResume> = listOf(
        DossierResume(1594, 13978, "1594", "RAFFINERIE EXEMPLE", "GONFREVILLE-L'ORCHER", "2026-11-12", StatutDossier.EN_COURS),
        DossierResume(1593, 13971, "1593", "CHIMIE EXEMPLE", "LACQ", "2026-11-08", StatutDossier.EN_COURS),
        DossierResume(1592, 13960, "1592", "PETROLES EXEMPLE", "PORT-JÉRÔME", "2026-11-02", StatutDossier.CLOTURE),
    )

    /**
     * Per-dossier caches keyed by dossier id. Reads fill them lazily, writes overwrite them, and
     * they live only as long as this instance.
     */
    private val demandes = mutableMapOf<Long, DemandeInfos>()
    private val bilans = mutableMapOf<Long, MutableList<BilanIntervention>>()
    private val bureauEtudes = mutableMapOf<Long, BureauEtudes>()
    private val ccpus = mutableMapOf<Long, Ccpu>()

    /**
     * A dossier is kept only if every criterion passes. A blank criterion passes everything;
     * otherwise it must appear as a case-insensitive substring. For example, societe "chimie"
     * keeps only "CHIMIE EXEMPLE". numeroDI is compared through its decimal text, so a partial
     * number also matches.
     */
    override suspend fun dossiers(criteres: CriteresDossiers): List<DossierResume> {
        // delay suspends the coroutine rather than blocking the thread, which simulates network
        // latency.
        delay(150)
        return resumes.filter { d ->
            criteres.numeroDi.okDossier(d.numeroDI.toString()) &&
                criteres.numeroDossier.okDossier(d.numeroDossier) &&
                criteres.societe.okDossier(d.client) &&
                criteres.site.okDossier(d.site) &&
                criteres.demandeur.okDossier(d.demandeur) &&
                criteres.appareil.okDossier(d.numeroAppareil) &&
                criteres.unite.okDossier(d.unite)
        }
    }

    override suspend fun entete(id: Long): DossierEntete {
        delay(150)
        // error throws IllegalStateException carrying the id when the dossier is not in resumes.
        val d = resumes.find { it.id == id } ?: error("Dossier $id introuvable")
        // A null statut in the summary is reported as EN_COURS.
        return DossierEntete(d.id, d.numeroDI, d.numeroDossier, d.client, d.site, d.statut ?: StatutDossier.EN_COURS)
    }

    override suspend fun demandeInfos(id: Long): DemandeInfos {
        delay(150)
        // The first read seeds demandeDemo(id). After that the stored value is returned, including
        // one saved by enregistrerDemandeInfos.
        return demandes.getOrPut(id) { demandeDemo(id) }
    }

    override suspend fun enregistrerDemandeInfos(id: Long, di: DemandeInfos) {
        delay(150)
        // The whole object is replaced; fields are not merged with the previous value.
        demandes[id] = di
    }

    override suspend fun bilans(id: Long): List<BilanIntervention> {
        delay(150)
        // The first read seeds one demo bilan with reinjection number 0. toList hands back a copy,
        // so callers cannot modify the stored list.
        return bilans.getOrPut(id) { mutableListOf(bilanDemo()) }.toList()
    }

    override suspend fun enregistrerBilan(id: Long, bilan: BilanIntervention) {
        delay(150)
        // If a save comes before any read for this id, the list starts empty, so the demo bilan is
        // never seeded for that dossier.
        val liste = bilans.getOrPut(id) { mutableListOf() }
        // numeroReinjection acts as the key: a bilan with an existing number replaces it in place,
        // and a new number is appended at the end.
        val i = liste.indexOfFirst { it.numeroReinjection == bilan.numeroReinjection }
        if (i >= 0) liste[i] = bilan else liste.add(bilan)
    }

    override suspend fun supprimerBilan(id: Long, numeroReinjection: Int) {
        delay(150)
        // Does nothing when no list exists for the id yet. Otherwise it removes every bilan with
        // that number.
        bilans[id]?.removeAll { it.numeroReinjection == numeroReinjection }
    }

    /**
     * Nothing is cached here; each call builds the same files. The first list has 9 slots with
     * only the first two filled (ids 100 and 101). The second has four files with ids 200 to 203,
     * and the third has four empty slots.
     */
    override suspend fun prisesDeCotes(id: Long): PrisesDeCotes {
        delay(150)
        return PrisesDeCotes(
            List(9) { i -> if (i < 2) Fichier(100L + i, "croquis_${i + 1}.jpg") else null },
            List(4) { i -> Fichier(200L + i, "post_intervention_${i + 1}.jpg") },
            List(4) { null },
        )
    }

    override suspend fun bureauEtudes(id: Long): BureauEtudes {
        delay(150)
        // Seeded once per id. Later reads return the version changed by supprimerDocumentBE.
        return bureauEtudes.getOrPut(id) {
            val presents = setOf(
                TypeDocumentBE.DEVIS_INITIAL,
                TypeDocumentBE.FEUILLE_SAISIE,
                TypeDocumentBE.NDC_R0,
                TypeDocumentBE.DEBIT_MATIERE,
                TypeDocumentBE.PLAN_FAB,
                TypeDocumentBE.MODE_OPERATOIRE,
                TypeDocumentBE.POINTAGE_JUSTIF_CLIENT,
                TypeDocumentBE.PV_RESSUAGE,
            )
            // Each type in entries gets an entry, in enum order. A present type gets file id 300
            // plus its ordinal position and a name made from its lowercased enum name, so
            // DEVIS_INITIAL becomes "devis_initial.pdf". Absent types get a null file.
            val documents = TypeDocumentBE.entries.mapIndexed { i, type ->
                DocumentBE(
                    type = type,
                    fichier = if (type in presents) Fichier(300L + i, "${type.name.lowercase()}.pdf") else null,
                )
            }
            BureauEtudes(documents)
        }
    }

    override suspend fun supprimerDocumentBE(id: Long, type: TypeDocumentBE) {
        delay(150)
        // Calling bureauEtudes seeds the entry if needed and adds a second 150 ms wait. Only the
        // matching document's file is cleared; its entry stays in the list.
        val be = bureauEtudes(id)
        bureauEtudes[id] = be.copy(documents = be.documents.map { if (it.type == type) it.copy(fichier = null) else it })
    }

    override suspend fun ccpu(id: Long): Ccpu {
        delay(150)
        // Seeded once per id. The row-deletion methods below replace this cached value with
        // filtered copies.
        return ccpus.getOrPut(id) {
            Ccpu(
                nuanceToles = "P265GH",
                nuanceTigesEcrous = "B7/2H",
                tigesEcrous = listOf(
                    TigeEcrou(1, "E30CB2H-SR", "Q2112793502", "18607"),
                    TigeEcrou(2, "T30BMB7-SR", "297755", "18409"),
                    TigeEcrou(3, "VPE14AC-SR", "24408082", "16213"),
                ),
                toles = listOf(
                    Tole(1, "70M1-SR", "69821G3", "70M1-SR", "19022", "P265GH"),
                    Tole(2, "50V3-SR", "863337", "50V3-SR", "19022", "P265GH"),
                ),
            )
        }
    }

    override suspend fun supprimerTigeEcrou(id: Long, ligneId: Long) {
        // The only wait is the one inside ccpu. An unknown ligneId leaves the rows unchanged, but
        // the copy is still stored.
        val ccpu = ccpu(id)
        ccpus[id] = ccpu.copy(tigesEcrous = ccpu.tigesEcrous.filterNot { it.id == ligneId })
    }

    override suspend fun supprimerTole(id: Long, ligneId: Long) {
        val ccpu = ccpu(id)
        // Same pattern as supprimerTigeEcrou, applied to the sheet rows.
        ccpus[id] = ccpu.copy(toles = ccpu.toles.filterNot { it.id == ligneId })
    }

    /**
     * revision is echoed back, used to pick a bilan and, like the server, raised to the highest
     * bilan number for revisionMax. Every other check point has a fixed state.
     */
    override suspend fun controle(id: Long, revision: Int): ControleDossier {
        delay(150)
        return ControleDossier(
            revision = revision,
            revisionMax = maxOf(revision, bilans[id]?.maxOfOrNull { it.numeroReinjection } ?: 0),
            demandeInfos = listOf(
                PointControle("Pression de service", EtatControle.OK),
                PointControle("Température de service", EtatControle.OK),
                PointControle("Pression de calcul", EtatControle.OK),
                PointControle("Température de calcul", EtatControle.OK),
                PointControle("Nom du client", EtatControle.OK),
                PointControle("DI signé", EtatControle.OK),
            ),
            bilan = listOf(
                PointControle("Procédure utilisée", EtatControle.OK),
                PointControle("Type de pate", EtatControle.OK),
                PointControle("Numéro de lot", EtatControle.OK),
                PointControle("Qté de béton injecté", EtatControle.OK),
                PointControle("Perte charge 1er béton", EtatControle.OK),
                PointControle("Pression de service", EtatControle.OK),
                PointControle("Pression huile Max Mano", EtatControle.OK),
                PointControle("PV de réception", EtatControle.OK),
                PointControle("Nature des réserves", EtatControle.OK),
                PointControle("Observations", EtatControle.OK),
                PointControle("Délai mise en œuvre", EtatControle.OK),
                PointControle("Déf recommandations", EtatControle.OK),
                PointControle("Nom client", EtatControle.OK),
            ) + PointControle(
                "Bilan signé",
                if (bilans[id]?.firstOrNull { it.numeroReinjection == revision }?.signe == true) {
                    // OK only when a bilan exists whose number equals revision and whose signe is
                    // true. A missing list, no match, or signe false or null all give MANQUANT.
                    // For example, revision 0 after a bilans read finds the signed demo bilan and
                    // gives OK, while revision 1 gives MANQUANT. Because controle never seeds
                    // bilans, revision 0 is MANQUANT until bilans or enregistrerBilan has run for
                    // that id.
                    EtatControle.OK
                } else {
                    EtatControle.MANQUANT
                },
            ),
            attachement = listOf(
                PointControle("Nom technicien(s)", EtatControle.OK),
                PointControle("Date intervention", EtatControle.OK),
                PointControle("Att forfait", EtatControle.OK),
                PointControle("Nom client", EtatControle.OK),
                PointControle("Attachement signé", EtatControle.OK),
            ),
            elementsAnnexes = listOf(
                PointControle("Devis", EtatControle.OK),
                PointControle("Feuille de saisie", EtatControle.NON_REQUIS),
                PointControle("CCPU complet", EtatControle.OK),
                PointControle("Note de calcul", EtatControle.OK),
                PointControle("QMOS/QS", EtatControle.NON_REQUIS),
                PointControle("PV de ressuage", EtatControle.NON_REQUIS),
                PointControle("FDS / FT", EtatControle.OK),
            ),
        )
    }

    // Critère vide : tout passe ; sinon recherche insensible à la casse.
    private fun String.okDossier(valeur: String): Boolean = isBlank() || valeur.contains(trim(), ignoreCase = true)

    /**
     * Only numeroDossier depends on the id; every other field is identical across dossiers.
     */
    private fun demandeDemo(id: Long) = DemandeInfos(
        civiliteDemandeur = "M.",
        demandeur = "DURAND",
        date = "2026-11-12",
        unite = "SUD D11",
        numeroAppareil = "E201 E/F",
        numeroDossier = id.toString(),
        designationFluide = "ESSENCE + GPL + H2",
        pressionService = 45.0,
        pressionCalcul = 52.7,
        temperatureService = 280.0,
        temperatureCalcul = 327.0,
        intervention = InterventionPrevue(collier = true),
        assemblageBoulonne = AssemblageBoulonne(
            actif = true,
            formeBride = "Ronde",
            matiere = "Acier carbone",
            diametreBride = 940.0,
            nombreBoulons = 24,
            diametreBoulons = 46.0,
        ),
    )

    /**
     * numeroReinjection 0 with signe true is what lets controle report "Bilan signé" as OK for
     * revision 0 once this bilan has been seeded.
     */
    private fun bilanDemo() = BilanIntervention(
        numeroReinjection = 0,
        date = "2026-11-12",
        demandeur = "DURAND",
        procedures = "PI N° 1.1 ET PI N° 10",
        referencesPate = listOf("JNL 1247", "JNL 1241", "", ""),
        quantiteBatons = 291,
        numeroLot = "14637 / 14649",
        perteChargePremierBatonBar = 250.0,
        pressionServiceBar = 65.0,
        pressionHuileMaxBar = 315.0,
        signe = true,
        pvDesignationTravaux = "Résorption d'une fuite d'essence + gpl + h2 sur un jeu de brides Ø 940 mm.\n\nFabrication et pose d'un collier à ailes avec injection de composé d'étanchéité.",
        observations = "Intervention conforme à la ou les procédure(s) référencée(s) ci-dessus.",
        natureReserves = "Aucune",
        delaisMiseEnOeuvre = "Sans objet",
        recommandations = "Sans objet",
        detailCharge = true,
    )
}
