/*
 * Holds one fabrication time entry for an employee, activity and date, with weekend and lock flags
 * and minute counts; only id, activite, salarie and date lack defaults.
 */
package com.quaneza.telranex2.model

data class PointageFab(
    val id: Long,
    val activite: String,
    val salarie: String,
    val date: String,
    val complement: String = "",
    val weekend: Boolean = false,
    val verrouille: Boolean = false,
    val responsableAtelier: String = "",
    val minutesHn: Int = 0,
    val minutesHs: Int = 0,
    val minutesTotal: Int = 0,
)
