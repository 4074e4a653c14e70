/*
 * Names a site with its department and longitude and latitude, with no defaults.
 */
package com.quaneza.telranex2.model

data class PositionSite(
    val nom: String,
    val departement: String,
    val longitude: Double,
    val latitude: Double
)
