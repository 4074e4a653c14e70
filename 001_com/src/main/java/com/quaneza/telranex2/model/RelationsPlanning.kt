/*
 * Groups client, site and secteur planning into one serializable value, each stored under the
 * serial name matching its property.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default-constructed value, so decoding input that lacks a key falls back to
 * that default instead of failing.
 */
@Serializable
data class RelationsPlanning(
    @SerialName("client")
    val client: ClientPlanning = ClientPlanning(),
    @SerialName("site")
    val site: SitePlanning = SitePlanning(),
    @SerialName("secteur")
    val secteur: SecteurPlanning = SecteurPlanning()
)
