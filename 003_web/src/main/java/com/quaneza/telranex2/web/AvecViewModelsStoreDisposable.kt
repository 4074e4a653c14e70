/*
 * Ties a ViewModelStore to a Compose DisposableEffect, so the store's ViewModels are cleared when
 * that effect is disposed.
 */
package com.quaneza.telranex2.web

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.ViewModelStore

/** Disposable dont l'unique rôle est de vider le [ViewModelStore] à l'effacement de la page. */
internal class AvecViewModelsStoreDisposable(private val store: ViewModelStore) : DisposableEffectResult {
    override fun dispose() { store.clear() }
}
