/*
 * Holds a lenient JSON configuration, a Ktor HTTP client and private readers that pull single
 * fields out of untyped JsonObject values. Each reader returns an empty string, false or null when
 * a field is missing or has the wrong type, so it does not throw. Text readers feed the boolean,
 * number and date readers. Signatures and quote lines are then built from those results.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.Signature
import com.quaneza.telranex2.model.TexteDevis
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNamingStrategy
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

class TelranexApi {
    /**
     * ignoreUnknownKeys lets extra server fields through. With coerceInputValues, a null or
     * unknown enum value falls back to the property's default where one exists.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        explicitNulls = false
        // Kotlin property names are matched against snake_case keys, so a property named
        // dateVisite reads the key date_visite.
        namingStrategy = JsonNamingStrategy.SnakeCase
    }

    private fun bilanColmatageTexte(o: JsonObject, c: String): String =
        bilanColmatagePrimitive(o, c)?.contentOrNull?.replace("\r\n", "\n")?.trim().orEmpty()

    /**
     * A real JSON boolean wins. Otherwise only the trimmed text "1" gives true, so "0", "" or
     * "yes" give false.
     */
    private fun bilanColmatageBooleen(o: JsonObject, c: String): Boolean =
        bilanColmatagePrimitive(o, c)?.booleanOrNull ?: (bilanColmatageTexte(o, c) == "1")

    // A zero value is treated as missing.
    private fun bilanColmatageReel(o: JsonObject, c: String): Double? =
        bilanColmatageTexte(o, c).replace(',', '.').toDoubleOrNull()?.takeIf { it != 0.0 }

    /**
     * The decimal part is truncated: "2,7" becomes 2.7 and then 2, and "0" gives null through the
     * zero rule.
     */
    private fun bilanColmatageEntier(o: JsonObject, c: String): Int? =
        bilanColmatageReel(o, c)?.toInt()

    // Keeps only full 10-character dates, dropping zero dates such as "0000-00-00".
    private fun bilanColmatageDate(o: JsonObject, c: String): String =
        bilanColmatageTexte(o, c).takeIf { it.length == 10 && !it.startsWith("0000") }.orEmpty()

    /**
     * The image field skips the text helper and removes every whitespace character, so a value
     * wrapped over several lines becomes one unbroken string.
     */
    private fun bilanColmatageSignature(o: JsonObject, nom: String, date: String, image: String): Signature =
        Signature(
            bilanColmatageTexte(o, nom),
            bilanColmatageDate(o, date),
            bilanColmatagePrimitive(o, image)?.contentOrNull.orEmpty().filterNot { it.isWhitespace() }
        )

    private fun prisesDeCotesTexte(o: JsonObject, c: String): String =
        (o[c] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()

    private fun ccpuTexte(o: JsonObject, c: String) =
        (o[c] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()

    private fun ccpuListe(o: JsonObject, c: String): List<JsonObject> =
        (o[c] as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()

    private fun attachementsPrimitive(o: JsonObject, c: String): JsonPrimitive? =
        o[c] as? JsonPrimitive

    /**
     * No trimming is done here, so " 1" gives false, unlike the bilanColmatage reader.
     */
    private fun attachementsBooleen(o: JsonObject, c: String): Boolean =
        attachementsPrimitive(o, c)?.booleanOrNull ?: (attachementsPrimitive(o, c)?.contentOrNull == "1")

    private fun transformationForfaitPrimitive(o: JsonObject, c: String): JsonPrimitive? =
        o[c] as? JsonPrimitive

    private fun transformationForfaitTexte(o: JsonObject, c: String): String =
        transformationForfaitPrimitive(o, c)?.contentOrNull?.trim().orEmpty()

    /**
     * Unlike bilanColmatageReel, zero is kept: "12,5" gives 12.5, "0" gives 0.0, and a missing or
     * non-numeric field gives null.
     */
    private fun transformationForfaitDecimal(o: JsonObject, c: String) =
        transformationForfaitPrimitive(o, c)?.contentOrNull?.trim()?.replace(',', '.')?.toDoubleOrNull()

    private fun journalTexte(o: JsonObject, c: String) =
        (o[c] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()

    /**
     * Lone carriage returns also become newlines, and the text is left untrimmed.
     */
    private fun detailEvenementTexte(o: JsonObject, c: String): String =
        (o[c] as? JsonPrimitive)?.contentOrNull
            ?.replace("\r\n", "\n")
            ?.replace('\r', '\n')
            .orEmpty()

    // Keeps only the date part, dropping zero dates such as "0000-00-00".
    private fun detailEvenementDate(o: JsonObject, c: String): String =
        detailEvenementTexte(o, c).take(10).takeIf { it.length == 10 && !it.startsWith("0000") }.orEmpty()

    private fun pointsControleTexte(o: JsonObject, c: String) =
        (o[c] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()

    private val client = HttpClient {
        // Any non-2xx response makes the call throw, and each request is cut off after 30 seconds.
        expectSuccess = true
        install(HttpTimeout) {
            requestTimeoutMillis = 30_000
        }
    }

    // Lines without a numeric id get a negative id from their position.
    private fun devisDepuisJsonLignes(o: JsonObject, c: String, id: String, lib: String): List<TexteDevis> =
        devisDepuisJsonListe(o, c).mapIndexed { i, l -> TexteDevis(devisDepuisJsonTexte(l, id).toLongOrNull() ?: -(i + 1L), devisDepuisJsonTexte(l, lib)) }
}
