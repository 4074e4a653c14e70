/*
 * Scrolls a ScrollState down one page with animation, so a 500 px viewport moves 400 px.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.ScrollState

/** Descend d'une page (~80 % de la hauteur visible), en douceur. */
internal suspend fun defilerPage(defilement: ScrollState) {
    defilement.animateScrollTo(
        defilement.value + (defilement.viewportSize * 0.8f).toInt(),
    )
}
