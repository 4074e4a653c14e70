/*
 * Asks the server to apply a flat-rate transformation to one attachment and turns its JSON reply
 * into a ReponseTransformationForfait case: success, choice required, no change or error. The
 * route carries the three ids, and each entry of choix is sent as a query parameter, so the
 * parametre and an option value from a ChoixRequis can be passed back in a later call.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.OptionTransformation
import com.quaneza.telranex2.model.ReponseTransformationForfait
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class TelranexApi(private val client: HttpClient) {

    suspend fun transformationForfait(
        di: Long,
        idAttachement: Long,
        numeroReinjection: Int,
        choix: Map<String, Int> = emptyMap()
    ): ReponseTransformationForfait {
        val route = "transformation_att_forfait/$di/$idAttachement/$numeroReinjection"
        val brut = appel(route) {
            // An empty choix map sends the GET with no query parameters.
            client.get(url(route)) { choix.forEach { (k, v) -> parameter(k, v) } }.bodyAsText()
        }
        // A body that is not valid JSON gives null instead of throwing, so it ends in the Erreur
        // below.
        val json = runCatching { Json.parseToJsonElement(brut.trim()) }.getOrNull()
        // A reply wrapped in an array is unwrapped to its first element; an empty array falls back
        // to the array itself, which is not a JsonObject and so gives Erreur.
        val objet = ((json as? JsonArray)?.firstOrNull() ?: json) as? JsonObject
            ?: return ReponseTransformationForfait.Erreur("Réponse illisible du serveur.")
        val message = objet.texteForfait("message")
        // The status is lowercased, so "SUCCES" matches, and both the accented and unaccented
        // spellings count as success.
        when (objet.texteForfait("statut").lowercase()) {
            // Success statuses are handled after the when.
            "succes", "succès" -> {}
            "choix_requis" -> {
                val action = objet["action_requise"] as? JsonObject
                    ?: return ReponseTransformationForfait.Erreur("Choix demandé par le serveur, mais sans « action_requise ».")
                // Options whose valeur is not integer text are dropped;
                // {"valeur":"2","libelle":""} becomes an option of 2 labelled "2".
                val options = (action["options"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>().mapNotNull { o ->
                    val v = o.texteForfait("valeur").toIntOrNull() ?: return@mapNotNull null
                    OptionTransformation(v, o.texteForfait("libelle").ifEmpty { v.toString() })
                }
                val parametre = action.texteForfait("parametre_attendu")
                // Without a parameter name or at least one option, no choice could be sent back,
                // so this is treated as an error.
                if (parametre.isEmpty() || options.isEmpty())
                    return ReponseTransformationForfait.Erreur("Choix demandé par le serveur, mais sans paramètre ni options.")
                return ReponseTransformationForfait.ChoixRequis(
                    message = message,
                    type = action.texteForfait("type"),
                    parametre = parametre,
                    question = action.texteForfait("question").ifEmpty { message },
                    options = options,
                    montantBaseHt = action.nombreForfait("montant_base_ht"),
                    montantPlusValueHt = action.nombreForfait("montant_plus_value_ht"),
                    montantTotalHt = action.nombreForfait("montant_total_avec_pv_ht")
                )
            }
            "aucune_modif" -> return ReponseTransformationForfait.AucuneModif(message.ifEmpty { "Aucune modification." })
            else -> return ReponseTransformationForfait.Erreur(
                message.ifEmpty { "La transformation en forfait a échoué." },
                objet.texteForfait("code_erreur")
            )
        }
        // A missing resultat becomes an empty object, so the elvis defaults below give 0 for the
        // id and the amounts.
        val r = objet["resultat"] as? JsonObject ?: JsonObject(emptyMap())
        return ReponseTransformationForfait.Succes(
            message = message.ifEmpty { "Modification effectuée." },
            modeApplique = r.texteForfait("mode_applique"),
            idDevis = r.texteForfait("id_devis").toLongOrNull() ?: 0L,
            montantHt = r.nombreForfait("montant_ht") ?: 0.0,
            designationTravaux = r.texteForfait("designation_travaux"),
            pressionBar = r.nombreForfait("pression_bar") ?: 0.0,
            temperature = r.nombreForfait("temperature") ?: 0.0
        )
    }

}
