/*
 * Orders JSON objects by their "ordre" string read as an Int. A value that does not parse becomes
 * Int.MAX_VALUE and sorts last, so "3" comes before "abc".
 */
package com.quaneza.telranex2.data.api

import kotlinx.serialization.json.JsonObject

class JsonObjectByOrdreComparator : Comparator<JsonObject> {
    override fun compare(a: JsonObject, b: JsonObject): Int = compareValues(
        TelranexApi.detailsDebitMatiereString(a, "ordre").toIntOrNull() ?: Int.MAX_VALUE,
        TelranexApi.detailsDebitMatiereString(b, "ordre").toIntOrNull() ?: Int.MAX_VALUE
    )
}
