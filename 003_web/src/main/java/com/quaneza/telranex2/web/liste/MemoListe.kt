package com.quaneza.telranex2.web.liste

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelStore

import com.quaneza.telranex2.model.EtatDossier

// Mémoire de la liste, conservée entre deux affichages.
class MemoListe {
    // Magasin des ViewModels de la liste.
    val store = ViewModelStore()

    // Défilement de la liste conservé au retour.
    val defilement = LazyListState()

    // État de dossier retenu, null si aucun.
    var etat by mutableStateOf<EtatDossier?>(null)

    // Identifiant sélectionné, null si aucun.
    var selection by mutableStateOf<Long?>(null)

    // Vrai une fois la liste déjà affichée.
    internal var dejaAffichee = false

    // Vide le magasin des ViewModels quand la mémoire est abandonnée.
    fun vider() = store.clear()
}
