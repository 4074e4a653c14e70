/*
 * Builds the business objects for an intervention file from the text returned for an id-based
 * path, one request per call. demandeInfosColmatage parses the JSON itself. It takes either a bare
 * object or the first element of an array, then maps every field by hand into the nested
 * DemandeInfos groups and wraps them, together with the company and site, in a FicheColmatage.
 * entete and demandeInfos instead pass the text to decoder with a serializer and a fallback value.
 * The class holds no state, so the suspend functions can be called in any order and independently.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.AssemblageBoulonne
import com.quaneza.telranex2.model.CanalisationAccessoire
import com.quaneza.telranex2.model.CommandeClient
import com.quaneza.telranex2.model.ConditionsSite
import com.quaneza.telranex2.model.DemandeInfos
import com.quaneza.telranex2.model.DossierEntete
import com.quaneza.telranex2.model.InterventionPrevue
import com.quaneza.telranex2.model.MoyenFourni
import com.quaneza.telranex2.model.MoyensIntervention
import com.quaneza.telranex2.model.PresseEtoupe
import com.quaneza.telranex2.model.Validation
import com.quaneza.telranex2.model.Vanne
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Entry point for reading an intervention file; every method derives its endpoint path from the
 * same numeric id and keeps nothing between calls.
 */
@Suppress("SpellCheckingInspection")
class TelranexApi {

    /** Colmatage : lecture brute de la fiche + mapping complet en objet métier. */
    suspend fun demandeInfosColmatage(di: Long): FicheColmatage? {
        // The id is appended to the path as is, for example 42 gives
        // "visu_demande_infos_colmatage/42".
        val texte = lireTexte("visu_demande_infos_colmatage/$di")
        // Empty or whitespace-only text returns null before parsing, because parseToJsonElement
        // rejects input that is not JSON.
        if (texte.isBlank()) return null
        // Trimming drops surrounding whitespace and line breaks; there is no try around this call,
        // so text that is still not valid JSON lets the parser's exception reach the caller.
        val racine = Json.parseToJsonElement(texte.trim())
        // La réponse est soit un tableau (on prend le premier objet), soit directement un objet
        val obj = when (racine) {
            is JsonArray -> racine.firstOrNull() as? JsonObject
            is JsonObject -> racine
            else -> null
        }
        // Every non-usable shape ends here as null: an empty array "[]" (firstOrNull), an array
        // whose first element is not an object (as? cast), a scalar root (else branch), or an
        // empty object "{}"; for "[{...},{...}]" only the first object is read and the rest are
        // ignored.
        if (obj == null || obj.isEmpty()) return null
        // Past the null check, obj is smart-cast to a non-null JsonObject, and the short alias
        // keeps the long list of reads below compact.
        val m = obj
        // Each key is read with the reader whose type matches its letter prefix (n int, s string,
        // r double, b boolean, d date). Only a few fields are derived rather than copied.
        // nCivilite equal to 2 gives "Mme", and any other value such as 1 gives "M.". sFluide "-"
        // becomes "", and any other text is kept. The injection flag under presseEtoupe stays null
        // unless bFuite_presse_etoupe is true. MoyenFourni is built from one, two or three
        // booleans depending on which provider keys exist for that resource.
        val infos = DemandeInfos(
            civilite = if (m.readInt("nCivilite") == 2) "Mme" else "M.",
            demandeur = m.readString("sDemandeur"),
            dateDossier = m.readDate("dAte_dossier"),
            unite = m.readString("sUnite"),
            numAppareil = m.readString("sNum_appareil"),
            numDossier = m.readString("sNum_dossier"),
            fluide = m.readString("sFluide").takeIf { it != "-" } ?: "",
            pressionService = m.readDouble("rPression_service"),
            pressionCalcul = m.readDouble("rPression_calcul"),
            temperatureService = m.readDouble("rTemperature_service"),
            temperatureCalcul = m.readDouble("rTemperature_calcul"),
            cmr = m.readBoolean("bCmr"),
            fdsTransmise = m.readBoolean("bFds_transmise"),
            fluideRef = m.readBoolean("bFluide_ref"),
            boulonne = AssemblageBoulonne(
                fuiteBoulonne = m.readBoolean("bFuite_assemblage_boulonne"),
                jeuBrides = m.readBoolean("bJeu_de_brides"),
                chapelle = m.readBoolean("bChapelle"),
                formeBride = m.readString("sForme_bride"),
                matiereBride = m.readString("sMatiere_bride"),
                diametreBride = m.readDouble("rDiametre_bride"),
                erie = m.readString("sErie_pn"),
                nbBoulons = m.readInt("nBoulons_nombre"),
                diametreBoulons = m.readDouble("nDiametre_boulons"),
                matiereTiges = m.readString("sMatiere_tiges"),
                matiereBoulonsInconnu = m.readBoolean("bMatiere_boulons_inconnu"),
                resistanceRupture = m.readString("sResistance_rupture"),
                resistanceRuptureInconnue = m.readBoolean("bResistance_rupture_inconnu"),
                resserrageBoulon = m.readInt("nOmbre_resserage_boulon"),
                resserrageBoulconnu = m.readBoolean("bNombre_resserrage_inconnu"),
            ),
            vanne = Vanne(
                fuiteVanne = m.readBoolean("bFuite_sur_vanne"),
                condamnation = m.readBoolean("bCondamnation_vanne"),
                positionOuverte = m.readBoolean("bPosition_ouverte_ferme"),
                tigesDemontables = m.readBoolean("bDemontage_tiges"),
                demontagePresto = m.readBoolean("bDemontage_presto"),
                demontageClient = m.readBoolean("bDemontage_client"),
                scierTige = m.readBoolean("bSciage_tige"),
                scierPresto = m.readBoolean("bSciage_presto"),
                scierClient = m.readBoolean("bSciage_client"),
                corpsPerce = m.readBoolean("bCorps_vanne_perce"),
                corpsFissure = m.readBoolean("bCorps_vanne_fissure"),
            ),
            presseEtoupe = PresseEtoupe(
                fuitePresseEtoupe = m.readBoolean("bFuite_presse_etoupe"),
                // Renseigné uniquement en cas de fuite au presse-étoupe, sinon null
                injectionEtoupePouvantBouger =
                    if (m.readBoolean("bFuite_presse_etoupe"))
                        m.readBoolean("bInjection_risque_mouvement") else null,
                tigesCorrodees = m.readBoolean("bTiges_corrodee"),
                diametreTige = m.readString("sDiametre_vanne"),
                fouloirDeforme = m.readBoolean("bPresse_fouloir_deforme"),
                matiereTige = m.readString("sMatiere_vanne"),
            ),
            fuiteCanalisation = m.readBoolean("bFuite_sur_canalisation"),
            fuiteAutreAccessoire = m.readBoolean("bFuite_autre_accessoire"),
            canalisationAccessoire = CanalisationAccessoire(
                typeCanalisation = m.readString("sType_canalisation"),
                matiereCanalisation = m.readString("sMatiere_canalisation"),
                fissLong = m.readBoolean("bFissure_longitudinale"),
                fissCirc = m.readBoolean("bFissure_circulaire"),
                longueurFissLong = m.readDouble("rFissure_longueur"),
                troudansSoudeuse = m.readBoolean("bTrou_dans_soudure"),
                troundansCorosion = m.readBoolean("bTrou_par_corosion"),
                trouDansErosion = m.readBoolean("bTrou_par_erosion"),
                eePlaqueCompteurElevee = m.readDouble("rEleve_epaisseur"),
            ),
            autreFuite = m.readString("sAutre_type_fuite"),
            condisionsSite = ConditionsSite(
                presenceVibrationSource = m.readBoolean("bVibration"),
                presencPointInstrumentation = m.readBoolean("bInstrumentation"),
                presencPointAConsigner = m.readBoolean("bMatage_autorise"),
                zoneControle = m.readBoolean("bZone_controle"),
                zoneAtex = m.readBoolean("bZone_atex"),
                presenceAmiante = m.readBoolean("bPresence_amiante"),
                classementEquipement = m.readString("sClassement_groupe_qualite"),
                documentFourni = m.readString("sDocument_fourni"),
            ),
            moyensIntervention = MoyensIntervention(
                echafaudage = MoyenFourni(m.readBoolean("bEchaffaudage"), m.readBoolean("bEchaffaudage_client")),
                combinaisonSpecifique = MoyenFourni(m.readBoolean("bCombinaison_specifique"), m.readBoolean("bCombinaison_specifique_client")),
                masqueRespitaoire = MoyenFourni(m.readBoolean("bMaque_respiratoire")),
                assistanceSecurite = MoyenFourni(m.readBoolean("bAssistance_secu"), m.readBoolean("bAssistance_secu_client")),
                scaphandre = MoyenFourni(m.readBoolean("bScaphandre_ventile"), m.readBoolean("bScaphandre_ventile_client"), m.readBoolean("bScaphandre_ventile_quaneza")),
                outillageSpecifique = MoyenFourni(m.readBoolean("bOutillage_adf"), m.readBoolean("bOutillage_adf_client"), m.readBoolean("bOutillage_adf_quaneza")),
                autre = MoyenFourni(m.readBoolean("bAutre"), m.readBoolean("bAutre_client"), m.readBoolean("bAutre_quaneza")),
                autreDescription = m.readString("sAutre_descrpition"),
            ),
            observations = m.readString("sObservations"),
            interventionPrevue = InterventionPrevue(
                faisabilite = m.readInt("nFaisabilite_inter"),
                collierSerrage = m.readBoolean("bInter_collier"),
                modifDegueulasse = m.readBoolean("bInter_boite_usine"),
                modifPreMoulee = m.readBoolean("bInter_boite_premoule"),
                modifPresseEtoupe = m.readBoolean("bInter_pe"),
                reInjection = m.readBoolean("bInter_reinjection"),
                changementTige = m.readBoolean("bInter_changement_tiges"),
                poseBagues = m.readBoolean("bInter_pose_bagues"),
                interventionSpecialisee = m.readBoolean("bInter_speciale"),
                chantierPrevantif = m.readBoolean("bInter_preventif"),
                chantierMarcheArret = m.readBoolean("bInter_marche_arret"),
                plusDe10KiloEuros = m.readBoolean("bInter_soumise_am_2017"),
            ),
            commandeClient = CommandeClient(
                numeroAvis = m.readString("sNum_avis"),
                numeroOt = m.readString("sNum_ot"),
                numeroOrdre = m.readString("sNum_ordre"),
                bonDeCommande = m.readString("sN_cde"),
                refeInterneClient = m.readString("sRef_interne_client"),
            ),
            validation = Validation(
                technicienNom = m.readString("sTechnicien_nom"),
                technicienDate = m.readDate("dTechnicien_date"),
                clientNom = m.readString("sClient_nom"),
                clientMail = m.readString("sClient_mail"),
                clientDate = m.readDate("dClient_date"),
            ),
            dossierArchive = m.readBoolean("bDossier_arcive"),
            etatDossier = m.readInt("nEtat_dossier")
        )
        // Company and site come from the same object but sit outside DemandeInfos, so they are
        // attached here at the top level of the result.
        return FicheColmatage(
            societe = m.readString("sSociete"),
            site = m.readString("sSite"),
            demandeInfos = infos
        )
    }

    /**
     * The nullable serializer together with the null fallback means the result is either a decoded
     * header or null; the path follows the same pattern, for example 42 gives
     * "fiche_dossier_intervention/42".
     */
    suspend fun entete(di: Long): DossierEntete? =
        decoder(lireTexte("fiche_dossier_intervention/$di"), DossierEntete.serializer().nullable, null)

    /**
     * Unlike entete, the return type is non-null, and a default-constructed DemandeInfos is passed
     * as the third argument in place of null; the plain serializer is used here, not the hand
     * mapping of demandeInfosColmatage.
     */
    suspend fun demandeInfos(di: Long): DemandeInfos =
        decoder(lireTexte("demande_infos_di/$di"), DemandeInfos.serializer(), DemandeInfos())

}
