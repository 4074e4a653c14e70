/*
 * Groups a title, a dossier number, three minute counts and PointageFab lines, all defaulting to
 * empty or zero.
 */
package com.quaneza.telranex2.model

data class PointagesFab(
    val titre: String = "",
    val numDossier: String = "",
    val minutesHn: Int = 0,
    val minutesHs: Int = 0,
    val minutesTotal: Int = 0,
    val lignes: List<PointageFab> = emptyList()
)
