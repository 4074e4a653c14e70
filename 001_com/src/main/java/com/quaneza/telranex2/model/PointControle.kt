/*
 * Pairs a control point label with its state, serializable with kotlinx.serialization.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

@Serializable
data class PointControle(
    val libelle: String,
    val etat: EtatControle,
)
