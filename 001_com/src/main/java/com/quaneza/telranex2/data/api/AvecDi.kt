package com.quaneza.telranex2.data.api

import kotlinx.serialization.Serializable

/**
 * Enveloppe associant des données (`donnees`) au numéro `numDi`.
 */
@Serializable
internal data class AvecDi<T>(
    val numDi: Long,
    val donnees: T,
)
