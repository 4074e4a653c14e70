/*
 * Click handler as a function object: each call stores this version's indice into the shared
 * selection state.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.runtime.MutableState

import com.quaneza.telranex2.model.VersionIndice

/** Sélectionne l'indice de [v] dans [choisi] (clic sur la ligne de l'indice). */
internal class ChoisirIndice(
  private val v: VersionIndice,
  private val choisi: MutableState<Int?>,
) : () -> Unit {
  override fun invoke() {
    choisi.value = v.indice
  }
}
