/*
 * The CCPU booklet of a dossier: the steel grades of sheets and of studs/nuts, then one line per
 * stud/nut and per sheet. A no-argument instance stands for "no data".
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

@Serializable
data class Ccpu(
    val idDossier: Long = 0,
    val nuanceToles: String = "",
    val nuanceTigesEcrous: String = "",
    val tigesEcrous: List<TigeEcrou> = emptyList(),
    val toles: List<Tole> = emptyList(),
)
