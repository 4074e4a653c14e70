/*
 * Holds two nullable prices, where null means that price is absent.
 */
package com.quaneza.telranex2.model

data class PrixCarburants(
    val gazole: Double?,
    val essence: Double?,
)
