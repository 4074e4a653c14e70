package com.quaneza.telranex2.data.repository

import com.quaneza.telranex2.model.Attachements
import com.quaneza.telranex2.model.BilanIntervention
import com.quaneza.telranex2.model.BureauEtudes
import com.quaneza.telranex2.model.Ccpu
import com.quaneza.telranex2.model.CommuneTrouvee
import com.quaneza.telranex2.model.ControleDossier
import com.quaneza.telranex2.model.CreneauPlanning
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
import com.quaneza.telranex2.model.ReponseTransformationForfait
import com.quaneza.telranex2.model.ResultatEnregistrementDevis
import com.quaneza.telranex2.model.TextesTypes
import com.quaneza.telranex2.model.TypeDocumentBE

/**
 * Accès aux données « dossiers ».
 */
interface DossierRepository {

    /** Liste des dossiers ; critères par défaut = non filtré. */
    suspend fun dossiers(
        criteres: CriteresDossiers = CriteresDossiers(),
    ): List<DossierResume>

    /**
     * Compteurs par état. Optionnel : retourne `null` tant qu'une
     * implémentation ne l'expose pas.
     */
    suspend fun compteursEtats(): Map<EtatDossier, Int>? = null

    /** Entête du dossier. */
    suspend fun entete(id: Long): DossierEntete

    /** Données de la DI. */
    suspend fun demandeInfos(id: Long): DemandeInfos

    /** Enregistre les données DI saisies sur mobile. */
    suspend fun enregistrerDemandeInfos(id: Long, di: DemandeInfos)

    /** Liste des bilans du dossier. */
    suspend fun bilans(id: Long): List<BilanIntervention>

    /** Saisie d'un bilan. */
    suspend fun enregistrerBilan(id: Long, bilan: BilanIntervention)

    /** Supprime un bilan du dossier. */
    suspend fun supprimerBilan(id: Long, numeroReinjection: Int)

    /** Relevé de cotes complet. */
    suspend fun prisesDeCotes(id: Long): PrisesDeCotes

    /** état du bureau d'études. */
    suspend fun bureauEtudes(id: Long): BureauEtudes

    /** supprime un document du BE. */
    suspend fun supprimerDocumentBE(id: Long, type: TypeDocumentBE)

    /** CCPU du dossier. */
    suspend fun ccpu(id: Long): Ccpu

    /** supprime une tige d'écrou. */
    suspend fun supprimerTigeEcrou(id: Long, ligneId: Long)

    /** supprime une ligne de tôle. */
    suspend fun supprimerTole(id: Long, ligneId: Long)

    /** Contrôle du dossier pour une révision donnée. */
    suspend fun controle(id: Long, revision: Int): ControleDossier

    /** Note de calcul R0 (PDF). Null par défaut. */
    suspend fun noteDeCalculR0(id: Long): ByteArray? = null

    /** PDF d'un document lié BureauEtude. Null par défaut. */
    suspend fun pdfDocumentBE(id: Long, type: TypeDocumentBE): ByteArray? = null

    /** Détails débit-matière ; par défaut, détails vides. */
    suspend fun detailsDebitMatiere(id: Long): DetailsDebitMatiere? =
        DetailsDebitMatiere()

    /** Enregistrement des détails débit-matière. Retourne le message du serveur. */
    suspend fun enregistrerDebitMatiere(id: Long, d: DetailsDebitMatiere): String? = ""

    /** Liste des devis. */
    suspend fun listeDevis(criteres: CriteresDevis): List<DevisResume> = emptyList()

    /** Fiche devis complète. */
    suspend fun devis(numDevis: Long): DevisLu? = null

    /** Duplique un devis et retourne le nouveau numéro. */
    suspend fun dupliquerDevis(numDevis: Long, utilisateur: String): Long? =
        throw UnsupportedOperationException("Duplication du devis indisponible")

    /** Planning du jour. */
    suspend fun planningJour(date: String): List<CreneauPlanning> = emptyList()

    /** Fiche complète d'un créneau. */
    suspend fun fichePlanning(id: Long): FichePlanning? = null

    /** Enregistre les modifications d'un créneau. */
    suspend fun enregistrerFichePlanning(m: ModificationPlanning, utilisateur: String): Unit =
        throw UnsupportedOperationException("Enregistrement du planning indisponible")

    /** Tarifs coursiers. */
    suspend fun prixCoursiers(): PrixCoursiers? = PrixCoursiers()

    /** Tarif GEODIS pour un département et un poids ; null si indisponible. */
    suspend fun tarifGeodis(departement: Int, poids: Int): Double? = null

    /** Recherche de communes. */
    suspend fun communes(nom: String): List<CommuneTrouvee> = emptyList()

    /** Calcul d'itinéraire. */
    suspend fun itineraire(depart: String, arrivee: String): Itineraire =
        throw UnsupportedOperationException("Calcul d'itinéraire indisponible")

    /** Relevé de prix carburants. */
    suspend fun prixCarburants(): PrixCarburants =
        throw UnsupportedOperationException("Prix des carburants indisponibles")

    /**
     * Rend une carte statique avec traces. Les tracés sont en paires et la
     * valeur de retour contient les octets de l'image.
     */
    suspend fun carteGoogle(
        traces: List<List<Pair<Double, Double>>>,
        largeur: Int,
        hauteur: Int,
    ): ByteArray = throw UnsupportedOperationException("Carte Google indisponible")

    /** Coordonnées d'un site. */
    suspend fun localiserSite(nom: String): PositionSite? = null

    /** Catalogue des textes types. */
    suspend fun textesTypes(): TextesTypes? = TextesTypes()

    /** PDF de l'impression d'un devis. */
    suspend fun pdfImpressionDevis(numDevis: Long): ByteArray? = null

    /** Enregistre le devis. */
    suspend fun enregistrerDevis(
        d: Devis,
        utilisateur: String,
        journal: String?,
        indices: String?,
    ): ResultatEnregistrementDevis = throw UnsupportedOperationException("Enregistrement du devis indisponible")

    /** Pointages de fabrication du dossier. */
    suspend fun pointagesFab(id: Long): PointagesFab = PointagesFab()

    /** Attachements du dossier. */
    suspend fun attachements(id: Long): Attachements = Attachements()

    /** PDF d'un attachement. Null par défaut. */
    suspend fun attachementPdf(id: Long, idAttachement: Long, numeroReinjection: Int): ByteArray? = null

    /** Transformation d'un attachement en forfait. */
    suspend fun transformationForfait(
        id: Long,
        idAttachement: Long,
        numeroReinjection: Int,
        choix: Map<String, Int>,
    ): ReponseTransformationForfait =
        ReponseTransformationForfait.Erreur("Transformation en forfait indisponible.")

    /** Journal des événements du dossier. */
    suspend fun journal(id: Long): List<EvenementJournal> = emptyList()

    /** Détail d'un événement du journal. */
    suspend fun detailEvenement(idEvenement: Long): DetailEvenement? = null

    /** Octets d'une photo du dossier. */
    suspend fun photoHd(id: Long, idPhoto: Long): ByteArray? = null

    /** Webservices non disponibles ; vide par défaut. */
    fun webservicesManquants(): Set<String> = emptySet()
}
