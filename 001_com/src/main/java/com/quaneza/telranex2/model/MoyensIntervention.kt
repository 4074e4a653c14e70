/*
 * Means needed on site for an intervention, each with who provides it, plus a free "other".
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

@Serializable
data class MoyensIntervention(
    val echafaudage: MoyenFourni = MoyenFourni(),
    val combinaisonSpecifique: MoyenFourni = MoyenFourni(),
    val masqueRespitaoire: MoyenFourni = MoyenFourni(),
    val assistanceSecurite: MoyenFourni = MoyenFourni(),
    val scaphandre: MoyenFourni = MoyenFourni(),
    val outillageSpecifique: MoyenFourni = MoyenFourni(),
    val autre: MoyenFourni = MoyenFourni(),
    val autreDescription: String = "",
)
