/*
 * Wraps the remote API behind the dossier repository interface and turns its answers into the
 * shapes the screens use, such as summaries, headers and fallback values. Searches store their
 * results in `connus`, and `entete` later uses that store to fill blank fields or to answer when
 * the remote sheet is missing. Many reads go through `lireOu`: when a web service is reported
 * absent, they get a default value and the route is added to `manquants`, which
 * `webservicesManquants` returns as a copy. All other exceptions from the API reach the caller
 * unchanged, except where a method catches them itself.
 */
package com.quaneza.telranex2.data.repository

import com.quaneza.telranex2.data.api.FicheColmatage
import com.quaneza.telranex2.data.api.LigneIntervention
import com.quaneza.telranex2.data.api.TelranexApi
import com.quaneza.telranex2.data.api.WebserviceAbsent
import com.quaneza.telranex2.model.Attachements
import com.quaneza.telranex2.model.BilanIntervention
import com.quaneza.telranex2.model.BureauEtudes
import com.quaneza.telranex2.model.Ccpu
import com.quaneza.telranex2.model.CommuneTrouvee
import com.quaneza.telranex2.model.ControleDossier
import com.quaneza.telranex2.model.CriteresDevis
import com.quaneza.telranex2.model.CriteresDossiers
import com.quaneza.telranex2.model.DemandeInfos
import com.quaneza.telranex2.model.DetailEvenement
import com.quaneza.telranex2.model.DetailsDebitMatiere
import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.model.DevisLu
import com.quaneza.telranex2.model.DevisResume
import com.quaneza.telranex2.model.DossierEntete
import com.quaneza.telranex2.model.DossierResume
import com.quaneza.telranex2.model.EtatDossier
import com.quaneza.telranex2.model.EvenementJournal
import com.quaneza.telranex2.model.FichePlanning
import com.quaneza.telranex2.model.Itineraire
import com.quaneza.telranex2.model.ModificationPlanning
import com.quaneza.telranex2.model.PointagesFab
import com.quaneza.telranex2.model.PositionSite
import com.quaneza.telranex2.model.PrisesDeCotes
import com.quaneza.telranex2.model.PrixCarburants
import com.quaneza.telranex2.model.PrixCoursiers
import com.quaneza.telranex2.model.ResultatEnregistrementDevis
import com.quaneza.telranex2.model.TextesTypes
import com.quaneza.telranex2.model.TypeDocumentBE

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

import java.util.concurrent.CancellationException

/**
 * Implémentation du dépôt qui lit les DI via [TelranexApi].
 */
class MypressoDossierRepository(
    private val api: TelranexApi,
) : DossierRepository {

    /** Cache des DI connues (issues de la dernière recherche), indexées par id. */
    private val connus = mutableMapOf<Long, DossierResume>()

    /** Routes des web services signalés absents par [WebserviceAbsent]. */
    private val manquants = mutableSetOf<String>()

    /** Voir [DossierRepository.webservicesManquants]. */
    override fun webservicesManquants(): Set<String> = manquants.toSet()

    /**
     * Runs either a direct lookup by DI number or a multi-criteria search, and never both; a
     * non-blank DI number makes the other criteria ignored.
     */
    override suspend fun dossiers(criteres: CriteresDossiers): List<DossierResume> {
        // Trimming means " 42 " searches DI 42, while input made only of spaces falls through to
        // the multi-criteria search.
        val di = criteres.numeroDi.trim()
        val liste = if (di.isNotEmpty()) {
            // Recherche directe par numéro de DI (saisie non numérique => aucun résultat).
            listOfNotNull(di.toLongOrNull()?.let { parNumeroDi(it) })
        } else {
            // Recherche multicritère.
            api.listeDossiersColmatage(
                criteres.numeroDossier,
                criteres.appareil,
                criteres.demandeur,
                criteres.societe,
                criteres.unite,
                criteres.site,
                criteres.numeroOt,
            )
        }

        // Highest id first, for example ids 3, 7, 5 come out as 7, 5, 3.
        val triees = liste.sortedByDescending { it.id }
        // Each result overwrites any earlier cached summary with the same id, so `entete` sees the
        // latest search; entries are never removed.
        triees.forEach { connus[it.id] = it }
        return triees
    }

    /**
     * Charge une DI par son numéro. Retourne null si la fiche est absente, sans client,
     * ou si la lecture échoue.
     */
    private suspend fun parNumeroDi(n: Long): DossierResume? = try {
        // Any exception here other than cancellation, including an absent web service, becomes
        // null through the catch below, so the route is not recorded in `manquants`.
        val fiche = api.demandeInfosColmatage(n)
        // A sheet whose client is blank counts as not found, so the direct search returns an empty
        // list instead of an incomplete line.
        if (fiche != null && fiche.client.isNotBlank()) {
            DossierResume(
                id = n,
                numeroDI = n.toInt(),
                numeroDossier = fiche.demandeInfos.numeroDossier,
                client = fiche.client,
                site = fiche.site,
                date = fiche.demandeInfos.date,
                numeroAppareil = fiche.demandeInfos.numeroAppareil,
                unite = fiche.demandeInfos.unite,
                demandeur = fiche.demandeInfos.demandeur,
                archive = fiche.demandeInfos.archive,
            )
        } else null
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // Swallowing the failure makes a bad or unknown DI number look the same as no result to
        // `dossiers`.
        null
    }

    /**
     * Regroupe les enregistrements d'interventions en un DossierResume par DI (clé = numdi).
     * Le numéro de dossier = celui de la majorité des interventions. Date = début
     * d'intervention le plus récent (=> tri du plus récent au plus ancien).
     * Techniciens = salariés distincts.
     */
    private fun regrouper(lignes: List<LigneIntervention>): List<DossierResume> {
        // Every group holds at least one line, so the `maxBy` calls below cannot fail on an empty
        // list.
        val parDi = lignes.groupBy { it.numDi }
        // The dossier number is the most frequent non-blank value: for lines with "A", "A", "B"
        // and "" it is "A". It is empty if every value is blank.
        return parDi.map { (di, l) ->
            val dceRetenu = l.map { it.numDossier }.filter { it.isNotBlank() }
                .groupingBy { it }.eachCount().maxByOrNull { it.value }?.key.orEmpty()
            // Uses the first non-blank client in list order, or an empty string.
            val client = l.firstOrNull { it.client.isNotBlank() }?.client.orEmpty()
            // Comparing the raw strings works because the dates are fixed-width year-month-day
            // digits.
            val dateEp = l.maxBy { it.dateDebut }.dateDebut // aaaammjj, ordre lexicographique = chrono
            // `distinct` keeps the order of first appearance.
            val intervenants = l.map { it.salarie }.filter { it.isNotBlank() }.distinct()
            // Fields not set here, such as site, keep the defaults of `DossierResume`; the final
            // sort puts the newest date first and uses a higher id to break ties.
            DossierResume(
                id = di,
                numeroDI = di.toInt(),
                numeroDossier = dceRetenu,
                client = client,
                date = aaaammjjVersIso(dateEp),
                intervenants = intervenants,
            )
        }.sortedWith(
            compareByDescending<DossierResume> { it.date }
                .thenByDescending { it.id }
        )
    }

    /**
     * Tries four sources in order: the live sheet, the cached summary, a search of interventions
     * by DI number, and finally an exception.
     */
    override suspend fun entete(id: Long): DossierEntete {
        // Only an absent web service gives null here; other read errors propagate and skip the
        // fallbacks below.
        val fiche = lireOu<FicheColmatage?>(null) { api.demandeInfosColmatage(id) }
        // With a live sheet, blank dossier number or client are filled from the cache when the DI
        // was seen in a search; the site always comes from the sheet.
        if (fiche != null) {
            val r = connus[id]
            return DossierEntete(
                id = id,
                numeroDI = id.toInt(),
                numeroDossier = fiche.demandeInfos.numeroDossier.ifBlank { r?.numeroDossier.orEmpty() },
                client = fiche.client.ifBlank { r?.client.orEmpty() },
                site = fiche.site,
            )
        }
        // Reached only when the sheet is null, so cached data from the last `dossiers` call
        // becomes the answer.
        connus[id]?.let {
            return DossierEntete(it.id, it.numeroDI, it.numeroDossier, it.client, it.site)
        }
        // DI non chargée : tente une recherche d'interventions par numéro de DI.
        val trouve = regrouper(api.rechercheInterventions(id.toString())).firstOrNull()
        if (trouve != null) {
            return DossierEntete(trouve.id, trouve.numeroDI, trouve.numeroDossier, trouve.client, trouve.site)
        }
        // Callers must handle this exception when no source knows the DI.
        throw IllegalStateException("DI $id introuvable sur intranet.example")
    }

    /**
     * An absent service or a null sheet both produce an empty `DemandeInfos`, so the caller cannot
     * tell them apart.
     */
    override suspend fun demandeInfos(id: Long): DemandeInfos =
        lireOu<FicheColmatage?>(null) { api.demandeInfosColmatage(id) }?.demandeInfos ?: DemandeInfos()

    override suspend fun enregistrerDemandeInfos(id: Long, di: DemandeInfos) =
        api.enregistrerDemandeInfos(id, di)

    /**
     * If `api.bilans` reports an absent service, the whole result is an empty list.
     */
    override suspend fun bilans(id: Long): List<BilanIntervention> =
        // Chaque bilan de la liste est enrichi de sa fiche complète, en parallèle.
        // Si la fiche est illisible, on garde la lecture partielle.
        lireOu(emptyList()) {
            // `coroutineScope` waits for every child, and `awaitAll` keeps the result in the same
            // order as the partial list.
            coroutineScope {
                api.bilans(id).map { partiel ->
                    async {
                        // Entries with an id of zero or less are returned as they are, with no
                        // extra request.
                        if (partiel.idBilan <= 0) partiel else try {
                            api.bilanColmatage(partiel)
                        } catch (e: CancellationException) {
                            // Rethrown so that cancelling the scope is not mistaken for an
                            // unreadable sheet.
                            throw e
                        } catch (e: Exception) {
                            // Any other failure keeps the partial entry, so one bad sheet does not
                            // empty the list.
                            partiel
                        }
                    }
                }.awaitAll()
            }
        }

    override suspend fun enregistrerBilan(id: Long, bilan: BilanIntervention) =
        api.enregistrerBilan(id, bilan)

    override suspend fun supprimerBilan(id: Long, numeroReinjection: Int) =
        api.supprimerBilan(id, numeroReinjection)

    override suspend fun prisesDeCotes(id: Long): PrisesDeCotes =
        lireOu(PrisesDeCotes()) { api.prisesDeCotes(id) }

    override suspend fun bureauEtudes(id: Long): BureauEtudes =
        lireOu(BureauEtudes()) { api.bureauEtudes(id) }

    override suspend fun supprimerDocumentBE(id: Long, type: TypeDocumentBE) =
        api.supprimerDocumentBE(id, type)

    override suspend fun ccpu(id: Long): Ccpu =
        lireOu(Ccpu()) { api.ccpu(id) }

    override suspend fun supprimerTigeEcrou(id: Long, ligneId: Long) =
        api.supprimerTigeEcrou(id, ligneId)

    override suspend fun supprimerTole(id: Long, ligneId: Long) =
        api.supprimerTole(id, ligneId)

    /** Note de calcul R0 : web service absent => null. */
    override suspend fun noteDeCalculR0(id: Long): ByteArray? =
        try {
            api.noteDeCalculR0(id)
        } catch (absent: WebserviceAbsent) {
            null
        }

    override suspend fun detailEvenement(idEvenement: Long): DetailEvenement? =
        api.detailEvenement(idEvenement)

    override suspend fun attachements(id: Long): Attachements =
        lireOu(Attachements()) { api.attachements(id) }

    override suspend fun attachementPdf(id: Long, idAttachement: Long, numeroReinjection: Int): ByteArray? =
        api.attachementPdf(id, idAttachement, numeroReinjection)

    override suspend fun transformationForfait(id: Long, idAttachement: Long, numeroReinjection: Int, choix: Map<String, Int>) =
        api.transformationForfait(id, idAttachement, numeroReinjection, choix)

    override suspend fun pdfDocumentBE(id: Long, type: TypeDocumentBE): ByteArray? =
        api.pdfDocumentBE(id, type)

    override suspend fun pointagesFab(id: Long): PointagesFab =
        api.pointagesFab(id)

    override suspend fun devis(numDevis: Long): DevisLu? =
        api.devis(numDevis)

    override suspend fun dupliquerDevis(numDevis: Long, utilisateur: String): Long =
        api.dupliquerDevis(numDevis, utilisateur)

    override suspend fun pdfImpressionDevis(numDevis: Long): ByteArray? =
        api.pdfImpressionDevis(numDevis)

    override suspend fun textesTypes(): TextesTypes =
        api.textesTypes()

    override suspend fun prixCoursiers(): PrixCoursiers =
        api.prixCoursiers()

    override suspend fun planningJour(date: String) =
        api.planningJour(date)

    override suspend fun fichePlanning(id: Long): FichePlanning =
        api.fichePlanning(id)

    override suspend fun enregistrerFichePlanning(m: ModificationPlanning, utilisateur: String) =
        api.enregistrerFichePlanning(m, utilisateur)

    override suspend fun tarifGeodis(departement: Int, poids: Int): Double? =
        api.tarifGeodis(departement, poids)

    override suspend fun communes(nom: String): List<CommuneTrouvee> =
        api.communes(nom)

    override suspend fun itineraire(depart: String, arrivee: String): Itineraire =
        api.itineraire(depart, arrivee)

    override suspend fun prixCarburants(): PrixCarburants =
        api.prixCarburants()

    override suspend fun carteGoogle(traces: List<List<Pair<Double, Double>>>, largeur: Int, hauteur: Int): ByteArray =
        api.carteGoogle(traces, largeur, hauteur)

    override suspend fun localiserSite(nom: String): PositionSite? =
        api.localiserSite(nom)

    override suspend fun enregistrerDevis(d: Devis, utilisateur: String, journal: String?, indices: String?): ResultatEnregistrementDevis =
        api.enregistrerDevis(d, utilisateur, journal, indices)

    override suspend fun listeDevis(criteres: CriteresDevis): List<DevisResume> =
        api.listeDevis(criteres)

    override suspend fun detailsDebitMatiere(id: Long): DetailsDebitMatiere =
        api.detailsDebitMatiere(id)

    override suspend fun enregistrerDebitMatiere(id: Long, d: DetailsDebitMatiere): String =
        api.enregistrerDebitMatiere(id, d)

    /**
     * An empty map becomes null, so callers get null when there are no counters.
     */
    override suspend fun compteursEtats(): Map<EtatDossier, Int>? =
        api.compteursEtats().takeIf { it.isNotEmpty() }

    override suspend fun journal(id: Long): List<EvenementJournal> =
        lireOu(emptyList()) { api.journal(id) }

    override suspend fun photoHd(id: Long, idPhoto: Long): ByteArray? =
        api.photoHd(id, idPhoto)

    override suspend fun controle(id: Long, revision: Int): ControleDossier =
        lireOu(ControleDossier()) { api.controle(id, revision) }

    /**
     * Exécute une lecture qui dépend d'un web service potentiellement absent. Sur
     * [WebserviceAbsent], retourne [defaut] et consigne la route dans [manquants].
     */
    private suspend fun <T> lireOu(defaut: T, lecture: suspend () -> T): T {
        return try {
            lecture()
        } catch (absent: WebserviceAbsent) {
            // Recording the route happens before returning, so `webservicesManquants` reports it
            // right after this call.
            manquants += absent.route
            defaut
        }
    }

    private companion object {
        /** aaaammjj -> ISO aaaa-mm-jj (ordre lexicographique préservé), chaîne vide sinon. */
        fun aaaammjjVersIso(s: String): String =
            if (s.length == 8 && s.all { it.isDigit() }) "${s.take(4)}-${s.substring(4, 6)}-${s.substring(6)}" else ""
    }
}
