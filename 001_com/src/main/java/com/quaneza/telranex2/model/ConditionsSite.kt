/*
 * Holds a site's condition flags and two text fields as one immutable, serializable value.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each as optional and missing keys
 * decode to false or an empty string.
 */
@Serializable
data class ConditionsSite(
    val vibration: Boolean = false,
    val instrumentation: Boolean = false,
    val matageAutorise: Boolean = false,
    val zoneControlee: Boolean = false,
    val zoneAtex: Boolean = false,
    val presenceAmiante: Boolean = false,
    val classementGroupeQualite: String = "",
    val documentFourni: String = "",
)
