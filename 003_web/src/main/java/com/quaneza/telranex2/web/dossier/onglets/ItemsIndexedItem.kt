/*
 * Renders one saved quote row per lazy-list index. Each row is compared with the save before it.
 * The user's choice is tracked through a shared mutable state keyed by timestamp.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quaneza.telranex2.model.SauvegardeDevis
import kotlin.collections.IndexedValue

private class ItemsIndexedItem(
    private val items: List<IndexedValue<SauvegardeDevis>>,
    private val sauvegardes: List<SauvegardeDevis>,
    private val mtn: Long,
    private val choisie: MutableState<Long?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (i, s) = items[index]
        // Uses the position i rather than the lazy index, so the predecessor comes from the full
        // sauvegardes list; at i = 0, getOrNull yields null instead of throwing.
        val precedente = sauvegardes.getOrNull(i - 1)?.devis
        LigneSauvegarde(
            s,
            precedente,
            mtn,
            choisie.value == s.horodatage,
            { choisie.value = s.horodatage },
        )
    }
}
