/*
 * Reads fields out of kotlinx.serialization JSON objects and builds request bodies, turning
 * loosely typed server values into plain Kotlin values. The readers never throw: a missing key, a
 * key holding an object or array, or JSON null comes back as an empty string, 0, false or null,
 * depending on the helper. Booleans accept a JSON boolean or the string "1", and decimals accept a
 * comma. The helpers keep no state, so they can be called in any order.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.TexteDevis
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class TelranexApi {

    /** Montant d'un prix ; `null` s'il est absent ou dans une autre devise que l'euro. */
    private fun peagesHereMontant(p: JsonElement): Double? {
        // A price whose currency is missing is treated as euros; only an explicit other currency
        // is rejected. The amount falls back from value to maxValue to minValue.
        val obj = p as? JsonObject ?: return null
        val currency = obj["currency"]?.jsonPrimitive?.contentOrNull
        if (currency != null && currency != "EUR") return null
        return peagesHereMontantN(obj, "value") ?: peagesHereMontantN(obj, "maxValue") ?: peagesHereMontantN(obj, "minValue")
    }

    /** Prix strictement positif, arrondi au millième. */
    private fun prixCarburantsPrix(r: JsonObject, cle: String): Double? {
        val v = r[cle]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: return null
        // Written as a negation so that zero, negative values and NaN are all rejected, since NaN
        // > 0 is false.
        if (!(v > 0.0)) return null
        // Rounds to thousandths, for example 1.23456 becomes 1234.56, then 1235, then 1.235.
        return kotlin.math.round(v * 1000.0) / 1000.0
    }

    /** Valeur « value » de la sous-section `cle` d'une étape, ou 0. */
    private fun itineraireDirectionsValeur(etape: JsonObject, cle: String): Long =
        (etape[cle] as? JsonObject)?.get("value")?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L

    /**
     * Surrounding whitespace is trimmed, so a value of spaces only reads as empty.
     */
    private fun pointagesFabString(obj: JsonObject, c: String): String =
        (obj[c] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""
    /**
     * "12" gives 12, while "", "1.5" or a missing key give 0, so 0 cannot be told apart from
     * absence.
     */
    private fun pointagesFabInt(obj: JsonObject, c: String): Int = pointagesFabString(obj, c).toIntOrNull() ?: 0
    private fun pointagesFabBoolean(obj: JsonObject, c: String): Boolean {
        val v = obj[c] as? JsonPrimitive ?: return false
        // Content that booleanOrNull reads as a boolean is used as it is; otherwise only the exact
        // text "1" counts as true, and "0", "" or "yes" give false.
        return v.booleanOrNull ?: (v.contentOrNull == "1")
    }

    internal fun detailsDebitMatiereString(obj: JsonObject, c: String): String =
        (obj[c] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""

    private fun detailsDebitMatiereDouble(obj: JsonObject, c: String): Double? =
        detailsDebitMatiereString(obj, c).replace(',', '.').toDoubleOrNull()

    private fun detailsDebitMatiereBoolean(obj: JsonObject, c: String): Boolean {
        val v = obj[c] as? JsonPrimitive ?: return false
        return v.booleanOrNull ?: (v.contentOrNull == "1")
    }

    /** Durée préfixée de son signe, sauf si elle est nulle. */
    private fun detailsDebitMatiereDelta(duree: String, positif: Boolean): String {
        if (duree.isBlank()) return ""
        // A zero duration such as "00:00" is returned without a sign, so it never shows as
        // "+00:00" or "-00:00"; "01:30" with positif becomes "+01:30".
        if (duree.all { it == '0' || it == ':' }) return duree
        return (if (positif) "+" else "-") + duree
    }

    /**
     * A null amount is written as an explicit JSON null, so the key is still present in the body.
     */
    private fun enregistrerDebitMatiereNombre(builder: JsonObjectBuilder, cle: String, v: Double?) = if (v == null) builder.put(cle, JsonNull) else builder.put(cle, v)

    private fun listeDevisString(obj: JsonObject, k: String): String =
        (obj[k] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""

    private fun listeDevisBoolean(obj: JsonObject, k: String): Boolean {
        val v = obj[k] as? JsonPrimitive ?: return false
        return v.booleanOrNull ?: (v.contentOrNull == "1")
    }

    private fun devisDepuisJsonString(obj: JsonObject, c: String): String =
        (obj[c] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""

    private fun devisDepuisJsonDouble(obj: JsonObject, c: String): Double? =
        devisDepuisJsonString(obj, c).replace(',', '.').toDoubleOrNull()

    private fun devisDepuisJsonBoolean(obj: JsonObject, c: String): Boolean {
        val v = obj[c] as? JsonPrimitive ?: return false
        return v.booleanOrNull ?: (v.contentOrNull == "1")
    }

    private fun devisDepuisJsonObject(obj: JsonObject, vide: JsonObject, c: String): JsonObject =
        obj[c] as? JsonObject ?: vide

    private fun devisDepuisJsonListe(obj: JsonObject, c: String): List<JsonObject> =
        (obj[c] as? JsonArray).orEmpty().filterIsInstance<JsonObject>().sortedBy {
            devisDepuisJsonString(it, "OrdreAffichage").toIntOrNull() ?: Int.MAX_VALUE
        }

    private fun devisDepuisJsonIso(a: String): String =
        if (a.length == 8 && a.all(Char::isDigit)) "${a.take(4)}-${a.substring(4, 6)}-${a.takeLast(2)}" else ""

    private fun devisDepuisJsonFr(a: String): String =
        devisDepuisJsonIso(a).split('-').takeIf { it.size == 3 }?.let { "${it[2]}/${it[1]}/${it[0]}" } ?: a

    private fun corpsEnregistrementDevisNombre(builder: JsonObjectBuilder, api: TelranexApi, cle: String, v: Double?) =
        if (v == null) builder.put(cle, JsonNull) else builder.put(cle, api.arrondi2(v))

    /**
     * Negative ids are sent as 0.
     */
    private fun corpsEnregistrementDevisId(v: Long) = if (v < 0) 0L else v

    private fun corpsEnregistrementDevisTextes(l: List<TexteDevis>, cleId: String, cleTexte: String) =
        buildJsonArray {
            l.forEachIndexed { i, t ->
                add(
                    buildJsonObject {
                        put(cleId, corpsEnregistrementDevisId(t.id))
                        // The order is renumbered from 1 by list position, so reordering the list
                        // is what changes the order that is sent.
                        put("OrdreAffichage", i + 1)
                        put(cleTexte, t.texte)
                    },
                )
            }
        }

    private fun enregistrerDevisString(r: JsonObject, c: String): String =
        (r[c] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""

    private fun listeDossiersColmatageString(o: JsonObject, c: String): String =
        (o[c] as? JsonPrimitive)?.contentOrNull?.replace("\r\n", "\n")?.trim() ?: ""

    private fun demandeInfosColmatagePrimitive(o: JsonObject, c: String) = o[c] as? JsonPrimitive

    private fun demandeInfosColmatageString(o: JsonObject, c: String): String =
        demandeInfosColmatagePrimitive(o, c)?.contentOrNull?.replace("\r\n", "\n")?.trim() ?: ""

    private fun demandeInfosColmatageBoolean(o: JsonObject, c: String): Boolean {
        val v = demandeInfosColmatagePrimitive(o, c)
        // The fallback goes through the trimmed string, so " 1 " also counts as true here.
        return v?.booleanOrNull ?: (demandeInfosColmatageString(o, c) == "1")
    }

    private fun demandeInfosColmatageDouble(o: JsonObject, c: String): Double? =
        demandeInfosColmatagePrimitive(o, c)?.doubleOrNull?.takeIf { it != 0.0 }

    private fun demandeInfosColmatageInt(o: JsonObject, c: String): Int? =
        demandeInfosColmatagePrimitive(o, c)?.intOrNull?.takeIf { it != 0 }

    private fun demandeInfosColmatageDate(o: JsonObject, c: String): String {
        val d = demandeInfosColmatageString(o, c)
        // Only ten-character values are kept, and values starting with "0000" are rejected as
        // empty dates.
        return if (d.length == 10 && !d.startsWith("0000")) d else ""
    }

    private fun bilansString(o: JsonObject, c: String): String =
        (o[c] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""

    private fun bilanColmatagePrimitive(o: JsonObject, c: String) = o[c] as? JsonPrimitive
}
