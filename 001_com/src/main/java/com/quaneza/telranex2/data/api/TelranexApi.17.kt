/*
 * Sends a quote to the server as a JSON PUT and reads back the save outcome, and fetches how many
 * files are in each state. Both methods parse the reply leniently. Unparsable text or a reply that
 * is not an object gives an empty result rather than an exception, and when the top level is an
 * array only its first element is read. Only an explicit "erreur" status becomes an exception.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.model.DevisLu
import com.quaneza.telranex2.model.EtatDossier
import com.quaneza.telranex2.model.ResultatEnregistrementDevis
import io.ktor.client.HttpClient
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class TelranexApi(
    private val client: HttpClient,
) {
    suspend fun enregistrerDevis(
        d: Devis,
        utilisateur: String,
        journal: String?,
        indices: String? = null,
    ): ResultatEnregistrementDevis {
        val corps = corpsEnregistrementDevis(d, utilisateur, journal, indices)
        val route = "enregistrer_devis"
        val texte = appel(route) {
            client.put(url(route)) {
                contentType(ContentType.Application.Json)
                setBody(corps)
            }.bodyAsText()
        }
        // Any parse failure becomes null through runCatching, so the check below falls back to an
        // empty result with no quote, an empty message and no id.
        val sommet = runCatching { Json.parseToJsonElement(texte.trim()) }.getOrNull()
        // Le serveur peut renvoyer un objet seul ou un tableau dont seul le premier élément compte.
        val r = ((sommet as? JsonArray)?.firstOrNull() ?: sommet) as? JsonObject
            ?: return ResultatEnregistrementDevis(null, "", null)
        val statut = enregistrerDevisChamp(r, "statut").lowercase()
        val message = enregistrerDevisChamp(r, "message")
        // The status is lowercased first, so "ERREUR" or "Erreur" also throw. An empty server
        // message is replaced by a default French text.
        if (statut == "erreur") {
            throw IllegalStateException(
                message.ifEmpty { "Le serveur a refusé l'enregistrement du devis." },
            )
        }
        // A full DevisLu is rebuilt only when the reply has both a lignes_devis array and a
        // non-empty IDDevis. Otherwise it is null, while the message and id are still returned.
        val devisLu = if (r["lignes_devis"] is JsonArray && enregistrerDevisChamp(r, "IDDevis").isNotEmpty()) {
            DevisLu(
                devis = devisDepuisJson(r),
                journal = journalDepuisJson(r),
                historiqueIndices = texteJson(r, "historique_indices"),
            )
        } else {
            null
        }
        // For example, "42" gives 42, while "0", "-3" or "abc" give null.
        val idDevis = enregistrerDevisChamp(r, "IDDevis")
            .toLongOrNull()
            ?.takeIf { it > 0L }
        return ResultatEnregistrementDevis(devisLu, message, idDevis)
    }

    /** Nombre de dossiers dans chaque état. */
    suspend fun compteursEtats(): Map<EtatDossier, Int> {
        val texte = lireTexte("compteur_etat_dossier")
        val sommet = runCatching { Json.parseToJsonElement(texte.trim()) }.getOrNull()
        val o = ((sommet as? JsonArray)?.firstOrNull() ?: sommet) as? JsonObject
            ?: return emptyMap()
        val champs = mapOf(
            EtatDossier.EN_COURS to "nBre_encours",
            EtatDossier.ANNULE to "nDossiereannule",
            EtatDossier.TERMINE to "nBre_termine",
            EtatDossier.VERIF_QUALITE to "nBre_verif_qualite",
            EtatDossier.A_CLASSER to "nBre_aclasser",
            EtatDossier.ATTENTE_CLIENT to "nBre_Attente_retour",
            EtatDossier.BON_POUR_ENVOI to "nBre_bonpourenvoi",
            EtatDossier.REINJECTION_NON_SIGNEE to "nBre_reinjection",
        )
        // A state is left out when its field is missing, null or not an integer after trimming.
        // For example, " 7 " gives 7, but "7.0" is dropped. The map can therefore hold fewer than
        // eight entries, and a missing state means no count, not zero.
        return champs.mapNotNull { (etat, champ) ->
            ((o[champ] as? JsonPrimitive)?.contentOrNull?.trim())?.toIntOrNull()?.let { etat to it }
        }.toMap()
    }
}
