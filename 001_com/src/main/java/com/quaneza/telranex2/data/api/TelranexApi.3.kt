/*
 * Wraps an HttpClient to fetch PDFs, duplicate quotes and read reference data and rates from
 * server routes. Each call builds a relative path, reads the response as bytes or trimmed text,
 * and turns it into PDF bytes, a quote number, a decoded model or a price. No state is kept
 * between calls besides the injected client and Json.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.PrixCoursiers
import com.quaneza.telranex2.model.TextesTypes
import com.quaneza.telranex2.model.TypeDocumentBE
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLPathPart
import kotlinx.serialization.json.Json

class TelranexApi(
    private val client: HttpClient,
    private val json: Json,
) {

    /**
     * Document PDF du type donné pour `di`, octets bruts. Renvoie `null` si le type n'a pas de
     * route PDF, si le document n'existe pas (404) ou si ce n'est pas un PDF. Lève une exception
     * sur toute autre erreur serveur.
     */
    suspend fun pdfDocumentBE(di: Long, type: TypeDocumentBE): ByteArray? {
        // Only these seven types map to a route. Any other type returns null before a request is
        // sent.
        val route = when (type) {
            TypeDocumentBE.DEBIT_MATIERE -> "affiche_pdf_debit_mat"
            TypeDocumentBE.CDE_INITIALE_R0 -> "affiche_pdf_commande_r0"
            TypeDocumentBE.PLAN_FAB -> "affiche_plan_de_fab"
            TypeDocumentBE.POINTAGE_JUSTIF_CLIENT -> "affiche_justif_client"
            TypeDocumentBE.PV_RESSUAGE -> "affiche_pdf_ressuage"
            TypeDocumentBE.MODE_OPERATOIRE -> "affiche_pdf_mode_op"
            TypeDocumentBE.FEUILLE_SAISIE -> "affiche_pdf_feuille_de_saisie"
            else -> null
        } ?: return null
        // Only ResponseException is caught. A 404 gives null, any other status is rethrown as
        // IllegalStateException with the code and route, and other failures propagate.
        return try {
            // Both timeouts are 120 seconds for this request only. The body must be longer than
            // four bytes, so an empty or exactly four-byte body gives null.
            val octets = client.get(url("$route/$di")) { timeout { requestTimeoutMillis = 120_000; socketTimeoutMillis = 120_000 } }
                .readRawBytes()
            // Confirme que c'est un vrai PDF (les octets commencent par « %PDF ») ; sinon null.
            octets.takeIf { it.size > 4 && it[0].toInt() == 0x25 && it[1].toInt() == 0x50 && it[2].toInt() == 0x44 && it[3].toInt() == 0x46 }
        } catch (e: ResponseException) {
            // 404 : document absent, pas une erreur.
            if (e.response.status == HttpStatusCode.NotFound) null
            else throw IllegalStateException("Erreur serveur (${e.response.status.value}) sur « $route »", e)
        }
    }

    /**
     * Duplique un devis existant et renvoie le n° du **nouveau** devis. L'utilisateur
     * (« Telranex » s'il est vide) est encodé dans le chemin : `duplique_devis/<n° devis>/<utilisateur>`.
     */
    suspend fun dupliquerDevis(numDevis: Long, utilisateur: String): Long {
        // A blank name falls back to a default, so the path segment is never empty. Encoding stops
        // slashes or spaces in the name from changing the route.
        val util = utilisateur.ifBlank { "Telranex" }.encodeURLPathPart()
        // The JSON element is tried first, then the first digit run, e.g. "Devis 1234 créé" gives
        // 1234. A value of zero is rejected.
        val texte = lireTexte("duplique_devis/$numDevis/$util").trim()
        // Réponse JSON : le n° est extrait de l'élément analysé (null si le texte n'est pas du JSON).
        dupliquerDevisNumero(runCatching { Json.parseToJsonElement(texte) }.getOrNull())?.let { return it }
        // Repli : premier nombre positif trouvé dans la réponse.
        Regex("\\d+").find(texte)?.value?.toLongOrNull()?.takeIf { it > 0 }?.let { return it }
        // The message includes at most 200 characters of the response, and nothing if it was
        // empty.
        error("La duplication n'a pas renvoyé de n° de devis." +
            if (texte.isNotEmpty()) " Réponse : ${texte.take(200)}" else "")
    }

    /** Types de fuites, pièces et charges. */
    suspend fun textesTypes(): TextesTypes = json.decodeFromString(TextesTypes.serializer(), lireTexte("liste_type_fuites_pieces_charges").trim())

    /** Tarifs coursier. */
    suspend fun prixCoursiers(): PrixCoursiers = json.decodeFromString(PrixCoursiers.serializer(), lireTexte("affiche_prix_coursier").trim())

    /**
     * Tarif Géodis pour un département et un poids. La réponse est du texte (ex. `"42,50"`,
     * guillemets et virgule décimale acceptés) ; null si elle n'est pas un nombre.
     */
    suspend fun tarifGeodis(departement: Int, poids: Int): Double? =
        lireTexte("calcul_tarif_geodis/$departement/$poids").trim().trim('"').replace(',', '.').toDoubleOrNull()
}
