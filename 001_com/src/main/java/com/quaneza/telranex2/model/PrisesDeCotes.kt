/*
 * Groups three serializable lists of optional files.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

@Serializable
data class PrisesDeCotes
    (
        val croquis: List<Fichier?> = MutableList(9) { null },
        val photosPostIntervention: List<Fichier?> = MutableList(4) { null },
        val photosReception: List<Fichier?> = MutableList(4) { null }


    )
