/*
 * Turns the server's quote responses into app models. listeDevis posts search criteria as a JSON
 * body and maps each element of the returned array to a DevisResume. devis fetches one quote by
 * number and builds a DevisLu from its root object through devisDepuisJson and texteJson. Both
 * methods parse the text inside runCatching, so unreadable text gives an empty list or null
 * instead of an exception. No state is kept between calls, and the methods can be called in any
 * order.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.CriteresDevis
import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.model.DevisLu
import com.quaneza.telranex2.model.DevisResume
import com.quaneza.telranex2.model.LigneDevis
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Client de l'API Telranex.
 */
class TelranexApi {

    /**
     * Recherche serveur des devis (POST liste_global_devis_recherche).
     * Le numéro de devis est réduit à ses chiffres puis converti en nombre (0 à défaut) ; le numéro
     * d'OT et le critère global sont envoyés sans espaces de bord. Une réponse illisible donne une
     * liste vide.
     */
    suspend fun listeDevis(c: CriteresDevis): List<DevisResume> {
        // Kotlin's toLongOrNull returns null on an empty string or on overflow, so both cases send
        // 0. For example, "DV-00123" keeps "00123", which becomes 123. A string of more than
        // nineteen digits becomes 0.
        val numDevis = c.numeroDevis.filter { it.isDigit() }.toLongOrNull() ?: 0L
        // The body is built as a JsonObject and serialized with toString, so quoting and escaping
        // of the OT number and the global text are left to kotlinx.
        val corps = buildJsonObject {
            put("nUm_devis", numDevis)
            put("sNum_ot", c.numeroOt.trim())
            put("sInfo_global", c.global.trim())
        }.toString()
        val texte = posterTexte("liste_global_devis_recherche", corps)
        // Trimming first lets surrounding whitespace pass. A parse failure becomes null rather
        // than propagating.
        val racine = runCatching { Json.parseToJsonElement(texte.trim()) }.getOrNull()
        // Any root that is not an array gives an empty list. That covers an object, a primitive or
        // a failed parse.
        val tableau = (racine as? JsonArray) ?: return emptyList()
        // mapNotNull drops elements that are not objects and elements whose nId_devis is missing
        // or not a valid Long. The other fields never reject a row.
        return tableau.mapNotNull { element ->
            val o = element as? JsonObject ?: return@mapNotNull null
            // Each field has its own default. An unreadable total becomes 0.0 and an unreadable
            // status becomes 0. The date keeps at most its first ten characters, and shorter
            // strings stay whole.
            DevisResume(
                id = o.listeDevisString("nId_devis").toLongOrNull() ?: return@mapNotNull null,
                societe = o.listeDevisString("sSOciete"),
                site = o.listeDevisString("sSite"),
                date = o.listeDevisString("dAte_devis").take(10),
                demandeur = o.listeDevisString("sDemandeur"),
                numDossier = o.listeDevisString("sNum_dossier"),
                numAppareil = o.listeDevisString("sNum_appareil"),
                unite = o.listeDevisString("sUnite"),
                totalHt = o.listeDevisString("rTotal_ht").toDoubleOrNull() ?: 0.0,
                attachementSigne = o.listeDevisBoolean("bAttachement_signe"),
                avecSousTraitance = o.listeDevisBoolean("bSoustraitance"),
                enConcurrence = o.listeDevisBoolean("bConcurrence"),
                statut = o.listeDevisString("nBStatus").toIntOrNull() ?: 0,
            )
        }
    }

    /**
     * Lecture complète d'un devis (affiche_devis_colmatage/{numDevis}) ; null si la réponse n'est ni
     * un objet JSON ni un tableau dont le premier élément en est un.
     */
    suspend fun devis(numDevis: Long): DevisLu? {
        // The number is written in decimal straight into the path. For example, 42 gives
        // "affiche_devis_colmatage/42".
        val texte = lireTexte("affiche_devis_colmatage/$numDevis")
        // An array response is reduced to its first element. An empty array yields null through
        // firstOrNull.
        val element = runCatching { Json.parseToJsonElement(texte.trim()) }.getOrNull()
            .let { if (it is JsonArray) it.firstOrNull() else it }
        // A primitive, a JSON null or a failed parse all end here with a null result.
        val racine = element as? JsonObject ?: return null
        // The journal and the index history share texteJson's rules. Blank text becomes null, and
        // an object or array is kept as its raw JSON text.
        return DevisLu(
            devis = devisDepuisJson(racine),
            journal = journalDepuisJson(racine),
            historiqueIndices = texteJson(racine, "historique_indices"),
        )
    }

    /** « journal_sauvegardes » du JSON → texte brut, ou null s'il est absent ou vide. */
    private fun journalDepuisJson(o: JsonObject): String? = texteJson(o, "journal_sauvegardes")

    /**
     * Lit un champ texte optionnel du JSON : {@code null} s'il est absent ou vide, sinon son
     * contenu brut (chaîne simple ou, pour les champs objet/liste, sa représentation JSON).
     */
    private fun texteJson(o: JsonObject, cle: String): String? = when (val el = o[cle]) {
        is JsonPrimitive -> el.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
        is JsonObject, is JsonArray -> el.toString()
        else -> null
    }

    /** Traduit l'objet JSON du devis. */
    private fun devisDepuisJson(o: JsonObject): Devis {
        // One empty object serves as the fallback for every missing section, so the reads below
        // need no null checks.
        val vide = JsonObject(emptyMap())
        val client = o.objet(vide, "client")
        val tech = o.objet(vide, "details_techniques")
        val fin = o.objet(vide, "financier")
        val opt = o.objet(vide, "options")

        // Each label list is read with its own id and label keys. charges_client uses key names
        // that differ from those of the two product lists.
        val types = o.listeTextes("types_fuites", "IDLigneDevis", "LibProd")
        val pieces = o.listeTextes("types_pieces", "IDLigneDevis", "LibProd")
        val chargesClient = o.listeTextes("charges_client", "IDligne_charge_client", "libellechargeclient")
        // Ids fall back by position: the third line without an id gets -3, so fallback ids never
        // repeat within one quote. The code lookups take the first key whose value is not blank.
        // codeTypeMoFo is uppercased with Locale.ROOT so the result does not depend on the device
        // locale. For example, with "mo_fo" blank and "MOFO" set to "fo", the result is "FO".
        val lignes = o.listeObjets("lignes_devis").mapIndexed { i, l ->
            LigneDevis(
                // À défaut d'IDLigneDevis, un identifiant négatif distinct par ligne.
                id = l.texte("IDLigneDevis").toLongOrNull() ?: -(i + 1L),
                reference = l.texte("Reference"),
                libelle = l.texte("LibProd"),
                // Premier code non vide parmi les variantes de clé.
                codeService = listOf("code_service", "CodeService", "codeservice")
                    .firstNotNullOfOrNull { k -> l.texte(k).ifBlank { null } } ?: "",
                codeTypeMoFo = (listOf("mo_fo", "MOFO", "type_mo_fo", "MoFo")
                    .firstNotNullOfOrNull { k -> l.texte(k).ifBlank { null } } ?: "").uppercase(Locale.ROOT),
                quantite = l.reel("Quantite"),
                prixVente = l.reel("PrixVente"),
            )
        }

        // Missing or unreadable fields fall back to defaults: 0 for ids and counters, and "M." for
        // a blank title. type_impression "2" stays 2, while "7" or "abc" becomes 4. The imputation
        // section is looked up separately for idSiteSociete and for site.
        return Devis(
            id = o.texte("IDDevis"),
            indice = o.texte("Indice").toIntOrNull() ?: 0,
            saisiPar = o.texte("SaisiPar"),
            saisiLe = isoVersFr(o.texte("SaisiLe")),
            modifieLe = isoVersFr(o.texte("devismodifiele")),
            idInfoDossier = o.texte("IDINFODOSSIER_TELRANEX").toLongOrNull() ?: 0L,
            numReinjection = o.texte("num_reinjection").toIntOrNull() ?: 0,
            numDi = o.texte("num_di").toLongOrNull() ?: 0L,
            idCompteClient = client.texte("IDcompte_client").toLongOrNull() ?: 0L,
            idSiteClient = client.texte("IDsite_client").toLongOrNull() ?: 0L,
            idSiteSociete = o.objet(vide, "imputation").texte("IDsite_societe").toLongOrNull() ?: 0L,
            observations = rtfVersTexte(tech.texte("Observations")),
            attConcerneInfo = o.objet(vide, "redacteur").texte("nom"),
            attSigne = opt.booleen("ATT_signe"),
            mailEnvoye = opt.booleen("mail_envoye"),
            dateDevis = versIso(o.texte("DateDevis")),
            numDossier = o.texte("Dossiernumero"),
            numOt = o.texte("num_OT"),
            site = o.objet(vide, "imputation").texte("Nomdusite"),
            vrefContrat = o.texte("vrefcontrat"),
            numContrat = o.texte("numcontrat"),
            pression = tech.reel("Pression"),
            temperature = tech.reel("Temperature"),
            unite = tech.texte("Unite"),
            appareil = tech.texte("Appareil"),
            type = tech.texte("delais_type"),
            delais = tech.texte("Delais"),
            societe = client.texte("societe_devis_colmatage"),
            site2 = client.texte("site_devis_colma"),
            civilite = client.texte("civilite_devis_colma").ifBlank { "M." },
            demandeur = client.texte("Demandeur"),
            emailDemandeur = client.texte("email_demandeur"),
            remarqueInterne = o.texte("remarque_interne"),
            enConcurrence = opt.booleen("en_concurrence"),
            plusValue = fin.booleen("plus_value"),
            montantPlusValue = fin.reel("montant_plus_value"),
            sousTraitance = opt.booleen("sous_traitance"),
            // type_impression (1..4) s'il est présent et cohérent ; sinon 4 par défaut.
            typeImpression = opt.texte("type_impression").toIntOrNull()
                ?.takeIf { it in 1..4 }
                ?: 4,
            fuitesTypes = types,
            piecesTypes = pieces,
            chargesClient = chargesClient,
            lignes = lignes,
            totalFo = fin.reel("total_fo"),
            totalMo = fin.reel("total_mo"),
            remise = fin.reel("pourcentage_remise"),
        )
    }
}
