/*
 * Sends demand details and intervention reports to the server, and reads reports back in two
 * steps. Writes wrap the payload with its demand number in an AvecDi envelope, encode it with the
 * injected json and post it as text. Reads parse the raw text with the default Json parser. bilans
 * returns summary entries for one demand. bilanColmatage takes one of those summaries, fetches the
 * detail by its idBilan, and fills the remaining fields onto a copy. So a detailed report always
 * starts from a summary.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.BilanIntervention
import com.quaneza.telranex2.model.DemandeInfos
import com.quaneza.telranex2.model.DocumentsTransmis
import com.quaneza.telranex2.model.ReceptionTravaux
import com.quaneza.telranex2.model.Renforts
import io.ktor.client.HttpClient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

// This file shows part of the class TelranexApi. This part records demands and interventions,
// and reads and rebuilds the intervention reports and their colmatage details.
//
// Members used here, declared in other parts of the class:
//   private suspend fun lireTexte(route: String): String
//   private suspend fun posterTexte(route: String, corps: String): String
//   private fun texteBilan(o: JsonObject, c: String): String
//   private fun texteColmatage(o: JsonObject, c: String): String
//   private fun boolColmatage(o: JsonObject, c: String): Boolean
//   private fun reelColmatage(o: JsonObject, c: String): Double?
//   private fun entierColmatage(o: JsonObject, c: String): Int?
//   private fun signatureColmatage(o: JsonObject, nom: String, date: String, image: String): Signature
class TelranexApi(private val json: Json, private val client: HttpClient) {

    // ── Demandes d'intervention ───────────────────────────────────────────────

    /** Enregistre les informations d'une demande existante. */
    suspend fun enregistrerDemandeInfos(di: Long, valeur: DemandeInfos) {
        // The demand number travels beside the payload inside the AvecDi envelope, not as part of
        // the route, so the server gets both in one body.
        val corps = json.encodeToString(AvecDi.serializer(DemandeInfos.serializer()), AvecDi(di, valeur))
        // The server's text reply is ignored here; any failure surfaces only as an exception from
        // posterTexte.
        posterTexte("enregistrer_demande_infos", corps)
    }

    // ── Bilans d’intervention (colmatage) ─────────────────────────────────────

    /** Bilans d’une demande. Le flux ne donne que la puce (numéro de réinjection, date, demandeur) :
     *  le détail se lit à la demande via [bilanColmatage]. Liste vide si aucun bilan. */
    suspend fun bilans(di: Long): List<BilanIntervention> {
        // Surrounding whitespace is trimmed first so that a reply made only of spaces or newlines
        // counts as blank on the next line.
        val brut = lireTexte("liste_bilan_colmatage/$di").trim()
        // An empty reply means the demand has no reports, so an empty list is returned rather than
        // a parse being attempted.
        if (brut.isBlank()) return emptyList()
        // Parsing uses the default Json instance rather than the injected one; text that is not
        // valid JSON makes parseToJsonElement throw.
        val racine = Json.parseToJsonElement(brut)
        // Only an array root is accepted; an object or primitive root gives an empty list, and
        // array items that are not objects are dropped.
        val objets = when (racine) {
            is JsonArray -> racine.filterIsInstance<JsonObject>()
            else -> emptyList()
        }
        // Numeric fields fall back to zero when absent or not numeric, so "12a" gives idBilan 0L.
        // The date is kept only if it has exactly ten characters and does not start with "0000";
        // otherwise it becomes an empty string.
        return objets.map { o ->
            BilanIntervention(
                idBilan = texteBilan(o, "id_bilan").toLongOrNull() ?: 0L,
                // « num_rx » = numéro de réinjection.
                numeroReinjection = texteBilan(o, "num_rx").toIntOrNull() ?: 0,
                // Une date en « 0000-00-00 » n’est pas exploitable : laissée vide
                // plutôt que propagée comme vraie date.
                dateBilan = texteBilan(o, "date_bilan").takeIf { it.length == 10 && !it.startsWith("0000") } ?: "",
                demandePar = texteBilan(o, "demandeur"),
            )
        }
    }

    /** Détail du bilan de colmatage (`visu_bilan_colmatage/{id_bilan}`), complété sur la puce de [bilans]. */
    suspend fun bilanColmatage(resume: BilanIntervention): BilanIntervention {
        // The route uses the summary's idBilan, so a summary built with the zero fallback queries
        // report 0.
        val brut = lireTexte("visu_bilan_colmatage/${resume.idBilan}").trim()
        // A blank reply returns the summary unchanged, leaving hasRapport as it was on the
        // summary.
        if (brut.isBlank()) return resume
        val racine = Json.parseToJsonElement(brut)
        // An array reply uses only its first element, and only if that element is an object. Any
        // other shape falls through to returning the summary.
        val o = when (racine) {
            is JsonArray -> racine.firstOrNull() as? JsonObject
            is JsonObject -> racine
            else -> null
        } ?: return resume
        // An object with no keys is treated like a missing report and also returns the summary
        // untouched.
        if (o.isEmpty()) return resume

        // Builds a list of four strings in fixed order from sRef_pates_1 to sRef_pates_4, so index
        // 0 always holds the first reference field.
        val refEnChamps = (1..4).map { texteColmatage(o, "sRef_pates_$it") }
        // The client signature is held in a local because it feeds both signatureClient and
        // clientAValide. clientAValide is true only when the signature's image string is
        // non-empty.
        val signClient = signatureColmatage(o, "sClient", "dAte_signature_client", "signature_client")
        // L’id, la date et le demandeur restent ceux de la puce.
        return resume.copy(
            numeroReinjection = entierColmatage(o, "nUm_rx") ?: resume.numeroReinjection,
            procedure = texteColmatage(o, "sProcedure_utilise"),
            tigesChangees = boolColmatage(o, "bTiges_changes"),
            occTigesChangees = entierColmatage(o, "nQuantite_tiges"),
            tigesDiametrePouce = reelColmatage(o, "nDiametre_tiges"),
            tigesType = texteColmatage(o, "sQualite_acier"),
            coupleServrageNm = reelColmatage(o, "sCouple_serrage"),
            pates = refEnChamps,
            patesInjectees = entierColmatage(o, "nQuantite_baton_injecte"),
            patesLot = texteColmatage(o, "sNum_lot").takeIf { it != "0" } ?: "",
            perteChargesDaN = reelColmatage(o, "nPerte_charges"),
            pressionServiceDaN = reelColmatage(o, "nPression_service"),
            pressionMaxiDaN = reelColmatage(o, "nPression_max_mano"),
            volumePatesCorrect = boolColmatage(o, "bVolume_pates_correct"),
            volumePatesMotif = texteColmatage(o, "sI_volume_incoorect_motif"),
            renforts = Renforts(
                collierRetenue = entierColmatage(o, "nCollier_de_retenue") ?: 0,
                crapot = entierColmatage(o, "nCrapot") ?: 0,
                systemeMaintienEcrasement = entierColmatage(o, "nSysteme_maintien_ecrasement") ?: 0,
                jeuCrapot = entierColmatage(o, "nJeu_de_craport") ?: 0,
                barreau = entierColmatage(o, "nBarreau") ?: 0,
                demiCollier = entierColmatage(o, "nDemi_collier") ?: 0,
                support = entierColmatage(o, "nSupport") ?: 0,
                etrier = entierColmatage(o, "nEtrier") ?: 0,
                autres = texteColmatage(o, "sAutres"),
                nbAutres = entierColmatage(o, "nBre_autres") ?: 0,
            ),
            proceVerbal = texteColmatage(o, "sProce_verbal"),
            aleasRencontres = boolColmatage(o, "bAleas_rencontre"),
            aleasDetail = texteColmatage(o, "sI_oui_lesquels"),
            receptionTravaux = when {
                // Refusal is checked first, so when both reception flags are set the result is
                // REFUSEE. With neither flag set it is SANS_RESERVE.
                boolColmatage(o, "bReception_refuse") -> ReceptionTravaux.REFUSEE
                // Checked only when refusal is false.
                boolColmatage(o, "bReception_avec_reserve") -> ReceptionTravaux.AVEC_RESERVES
                else -> ReceptionTravaux.SANS_RESERVE
            },
            natureReserves = texteColmatage(o, "sNature_des_reserve"),
            defRecommandations = texteColmatage(o, "sDef_recommandations"),
            delaisMiseEnOeuvre = texteColmatage(o, "sDelais_mise_en_oeuvre"),
            reinjectionPossible = boolColmatage(o, "bReinjection_possible"),
            dureeVieDispositif = boolColmatage(o, "bDuree_vie_dispositif"),
            dureeVieDispositifDetail = texteColmatage(o, "sDuree_vie_dispositif_details"),
            garantieEtancheite = boolColmatage(o, "bGarantie_etancheite"),
            garantieEtancheiteDuree = texteColmatage(o, "sGarantie_etancheite_duree"),
            documentsTransmis = DocumentsTransmis(
                di = boolColmatage(o, "bDocument_transmis_di"),
                ndc = boolColmatage(o, "bDocument_transmis_ndc"),
                procedure = boolColmatage(o, "bDocument_transmis_procedure"),
                bilan = boolColmatage(o, "bDocument_transmis_bilan"),
                fds = boolColmatage(o, "bDocument_transmis_fds"),
                ccpu = boolColmatage(o, "bDocument_transmis_ccpu"),
                qmosQs = boolColmatage(o, "bDocument_transmis_qmos_qs"),
                autres = boolColmatage(o, "bDocument_transmis_autres"),
                autresDetail = texteColmatage(o, "sliste_Document_transmis_autres"),
            ),
            observations = texteColmatage(o, "sObservations"),
            signatureExecutant = signatureColmatage(o, "sExecutant", "dAte_signature_excutant", "signature_executant"),
            signatureCdt = signatureColmatage(o, "sCdt", "dAte_signature_cdt", "signature_cdt"),
            signatureClient = signClient,
            clientAValide = signClient.imagePngBase64.isNotEmpty(),
            hasRapport = true,
        )
    }

    /** Enregistre un bilan d’intervention. */
    suspend fun enregistrerBilan(di: Long, bilan: BilanIntervention) {
        // Uses the same AvecDi envelope as enregistrerDemandeInfos, with the whole report,
        // including its signatures, serialized as the value.
        val corps = json.encodeToString(AvecDi.serializer(BilanIntervention.serializer()), AvecDi(di, bilan))
        // As with demand details, the reply text is discarded.
        posterTexte("enregistrer_bilan_intervention", corps)
    }

}
