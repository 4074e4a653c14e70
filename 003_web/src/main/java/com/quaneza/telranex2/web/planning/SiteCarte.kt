/*
 * Groups a site's position with its planning slots and derives a text key from that position.
 */
package com.quaneza.telranex2.web.planning

import com.quaneza.telranex2.model.CreneauPlanning
import com.quaneza.telranex2.model.PositionSite

/** Site (lieu) sur la carte : position + créneaux, avec une clé "nom|département". */
internal class SiteCarte(val position: PositionSite, val creneaux: List<CreneauPlanning>) {
    /**
     * Recomputed on every read, so sites with the same name and department get equal keys.
     */
    val cle: String get() = "${position.nom}|${position.departement}"
}
