/*
 * Queries the public geo.api.gouv.fr commune service through a shared Ktor client and turns its
 * JSON into commune suggestions. It also resolves a saved site label to a position. That lookup
 * cleans the label, normalizes it, applies the site alias table, then calls trouverCommune, first
 * with the name alone and then with a leading article, and returns the first hit.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.CommuneTrouvee
import com.quaneza.telranex2.model.PositionSite
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class TelranexApi(
    private val client: HttpClient,
) {
    /** Autocomplétion des communes (geo.api.gouv.fr), avec leur code postal. */
    suspend fun communes(nom: String): List<CommuneTrouvee> {
        val q = nom.trim()
        // Blank input returns an empty list without any network call.
        if (q.isEmpty()) return emptyList()
        val texte = client.get("https://geo.api.gouv.fr/communes") {
            parameter("nom", q)
            parameter("fields", "nom,codesPostaux")
            parameter("boost", "population")
            parameter("limit", 8)
        }.bodyAsText()
        // A response that is not a JSON array yields an empty list, and array entries that are not
        // objects are dropped.
        return (Json.parseToJsonElement(texte) as? JsonArray)
            .orEmpty()
            .filterIsInstance<JsonObject>()
            .mapNotNull { c ->
                val cp = (c["codesPostaux"] as? JsonArray)?.firstOrNull()?.jsonPrimitive?.contentOrNull
                    ?: return@mapNotNull null
                // Le département correspond aux deux premiers chiffres du code postal.
                val dep = cp.take(2).toIntOrNull() ?: return@mapNotNull null
                // Only the first postal code counts, so "75001" gives departement 75. Entries with
                // no postal code or a non-numeric prefix were skipped above.
                CommuneTrouvee(
                    nom = c["nom"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    codePostal = cp,
                    departement = dep,
                )
            }
    }

    /**
     * Résout une position à partir du nom SAUVEGARDÉ du site (ex. « La Coubre (Vallée
     * Blaise Pascal) ») : on garde la partie avant « ( », « / » ; les « _ » sont des
     * espaces. Le nom normalisé passe par les alias de sites, puis on tente
     * [trouverCommune] tel quel et avec des variantes d'article (« le/la/les »).
     */
    suspend fun localiserSite(nom: String): PositionSite? {
        // For example, "Saint_Palais/Plage" becomes "Saint Palais".
        val propre = nom.substringBefore('(').substringBefore('/').replace('_', ' ').trim()
        // An empty or one-character name returns null without any lookup.
        if (propre.length < 2) return null
        val cle = normaliserLieu(propre)
        // The normalized key is searched as is when no alias matches it.
        val cherche = ALIAS_SITES[cle] ?: cle
        trouverCommune(cherche)?.let { return it }
        // Repli : articles courants ajoutés devant (« la Coubre » vs « Coubre »…).
        for (art in arrayOf("le", "la", "les")) {
            trouverCommune("$art $cherche")?.let { return it }
        }
        return null
    }

}
