/*
 * Compose dispose hook that clears the store owned by the given MemoListe when the owning
 * DisposableEffect is disposed.
 */
package com.quaneza.telranex2.web

import androidx.compose.runtime.DisposableEffectResult
import com.quaneza.telranex2.web.liste.MemoListe

/**
 * Disposable dont l'unique rôle est de vider le store du [MemoListe] à l'effacement de sa page.
 */
internal class MemoListeStoreDisposable(private val memoListe: MemoListe) : DisposableEffectResult {
    override fun dispose() { memoListe.store.clear() }
}
