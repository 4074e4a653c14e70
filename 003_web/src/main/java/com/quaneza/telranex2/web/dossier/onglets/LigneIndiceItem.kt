/*
 * Renders one row of the indice list: takes the version at the given position, formats its
 * timestamp, and marks the row selected when its indice equals the shared selection.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.quaneza.telranex2.model.VersionIndice
import com.quaneza.telranex2.web.components.dateHeureLocale

/** Contenu d'un item de la liste des indices : la ligne de l'indice, sélectionnable au clic. */
class LigneIndiceItem(
  private val items: List<VersionIndice>,
  private val choisi: MutableState<Int?>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val v = items[index]
    // Rows are never shown as in progress here; the click handler is remembered per version, so
    // recomposition reuses it until the row's version changes.
    LigneIndice(
      indice = v.indice,
      quand = dateHeureLocale(v.horodatage),
      qui = v.utilisateur,
      d = v.devis,
      enCours = false,
      choisi = choisi.value == v.indice,
      onClick = remember(v) { ChoisirIndice(v, choisi) },
    )
  }
}
