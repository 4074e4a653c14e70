/*
 * Draws one tappable slot chip, with its sector shown, inside the surrounding flow row for each
 * planning slot that has no technician.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quaneza.telranex2.model.CreneauPlanning

// ===================== Vue techniciens =====================

// One clickable dot per slot that has no technician assigned.
@Composable
private fun FlowRowScope.VueTechniciensCreneaux(
    sansTech: List<CreneauPlanning>,
    onOuvrir: (CreneauPlanning) -> Unit,
) {
    // Remembering the lambda keyed on both onOuvrir and c gives each chip the same callback across
    // recompositions, and a new one only when the slot or handler changes.
    for (c in sansTech) PuceCreneau(c = c, avecSecteur = true, onOuvrir = remember(onOuvrir, c) { { onOuvrir(c) } })
}
