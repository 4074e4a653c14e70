/*
 * Draws the tool-list row at the given index and marks it when its id matches the opened sheet.
 */
package com.quaneza.telranex2.web.outils

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.quaneza.telranex2.data.api.OutilThor
import com.quaneza.telranex2.presentation.FicheOutilState
import com.quaneza.telranex2.presentation.OutilsViewModel

/** Une ligne de la liste des outils ; marquée si sa fiche est ouverte. */
@Composable
fun LazyItemScope.ListeOutilsItem(
    items: List<Any?>,
    complet: Boolean,
    ouvert: FicheOutilState?,
    vm: OutilsViewModel,
    index: Int,
) {
    // Every element must be an OutilThor, or this cast throws.
    val o = items[index] as OutilThor
    // When ouvert is null no row is marked, and a click asks vm to open this tool.
    LigneOutil(o, complet, ouvert != null && o.id == ouvert.id, { vm.ouvrir(o) })
}
