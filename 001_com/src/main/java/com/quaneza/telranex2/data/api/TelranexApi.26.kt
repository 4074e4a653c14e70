/*
 * Assembles a dossier's control panel: three lookups run concurrently while the expected balances
 * are read, and the checkpoint rows are fetched only when balances may exist. The remaining
 * helpers read loosely typed JSON. They take the first non-empty field among several keys, search
 * a response for a positive quote number, and read an amount. Missing or malformed values become
 * empty text, zero or null rather than raising errors.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.ControleDossier
import com.quaneza.telranex2.model.EtatControle
import com.quaneza.telranex2.model.PointControle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class TelranexApi {

    // --- Panel de contrôle complet d'un dossier ---
    suspend fun controle(di: Long, revision: Int): ControleDossier = coroutineScope {
        // These three calls start at once and are awaited only when the result is built, so a
        // failure in any of them surfaces there and cancels the whole scope.
        val infos = async { demandeInfos(di) }
        val pieces = async { attachement(di, revision) }
        val annexesRev = async { annexes(di) }
        // Une erreur de lecture des bilans n'empêche pas le contrôle : la liste vaut alors null.
        val bilansAttendus = try {
            bilans(di)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        // Sans aucun bilan, la vérification du colmatage n'est pas demandée.
        val sansBilan = bilansAttendus != null && bilansAttendus.isEmpty()
        val bilanCoche = if (sansBilan)
            emptyList()
        else
            pointsControle("recup_verif_bilan_colmatage/$di/$revision")
        // With revision 2 and balances numbered 1 and 4 this gives 4; with null or no balances it
        // stays at the revision.
        val reinjection = maxOf(revision, bilansAttendus?.maxOfOrNull { it.numeroReinjection } ?: 0)
        ControleDossier(
            revision,
            reinjection,
            infos.await(),
            bilanCoche,
            pieces.await(),
            annexesRev.await(),
            sansBilan,
        )
    }

    private suspend fun pointsControle(route: String): List<PointControle> {
        val corps = lireTexte(route)
        if (corps.isBlank()) return emptyList()
        val racine = Json.parseToJsonElement(corps.trim())
        // A blank body or a non-array root gives an empty list, and array elements that are not
        // objects are dropped.
        val tableau = racine as? JsonArray ?: return emptyList()
        return tableau.filterIsInstance<JsonObject>()
            .map { objet ->
                // Texte d'un champ de la ligne, vide s'il manque.
                fun str(cle: String): String =
                    (objet[cle] as? JsonPrimitive)?.contentOrNull.orEmpty()

                val valeur = str("nValeur").toIntOrNull() ?: 0
                // Rows without a numeric order sort last, and the stable sort keeps them in server
                // order.
                val ordre = str("ordre").toIntOrNull() ?: Int.MAX_VALUE
                Triple(
                    ordre,
                    str("sDesignation"),
                    when (valeur) {
                        1, 3 -> EtatControle.OK
                        0 -> EtatControle.MANQUANT
                        else -> EtatControle.NON_REQUIS
                    },
                )
            }
            .sortedBy { it.first }
            .map { (_, libelle, etat) -> PointControle(libelle, etat) }
    }

}

// Premier champ non vide parmi les clés données, sinon une chaîne vide.
private fun JsonObject.rechercheInterventionsChamp(vararg cles: String): String {
    for (cle in cles) {
        // Values are trimmed, so whitespace-only fields are skipped and the next key is tried.
        val valeur = (this[cle] as? JsonPrimitive)
            ?.contentOrNull?.trim()
        if (!valeur.isNullOrEmpty()) return valeur
    }
    return ""
}

// Cherche le premier numéro de devis positif : dans les clés connues, puis dans toute la réponse.
private fun dupliquerDevisNumero(e: JsonElement): Long? = when (e) {
    is JsonPrimitive -> e.contentOrNull?.trim()?.toLongOrNull()?.takeIf { it > 0 }
    is JsonArray -> e.firstNotNullOfOrNull(::dupliquerDevisNumero)
    is JsonObject -> e.let { obj ->
        listOf("IDDevis", "nouveau_num_devis", "nouveau_devis", "num_devis", "id_devis", "numero")
            .firstNotNullOfOrNull { clé -> obj[clé]?.let(::dupliquerDevisNumero) }
            ?: obj.values.firstNotNullOfOrNull(::dupliquerDevisNumero)
    }
    else -> null
}

// Montant lu dans l'objet prix ; null si la clé manque ou si la valeur n'est pas un nombre.
private fun montantPeage(prix: JsonObject, cle: String): Double? =
    prix[cle]
        ?.jsonPrimitive
        ?.contentOrNull
        ?.toDoubleOrNull()
