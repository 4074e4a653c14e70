// Stand-in for the maker's local store: keeps the address
// book server's URL and key given at launch.
package com.quaneza.expexpress.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object LocalStore {
    /** Adresse du serveur du carnet d'adresses, si elle a été donnée. */
    var carnetUrl by mutableStateOf<String?>(null)
        private set

    /** Clé d'accès au carnet, si elle a été donnée. */
    var carnetCle by mutableStateOf<String?>(null)
        private set

    /** Garde l'adresse et la clé du carnet ; une valeur absente laisse la précédente. */
    fun preconfigurerCarnet(url: String?, cle: String?) {
        url?.takeIf { it.isNotBlank() }?.let { carnetUrl = it.trim() }
        cle?.takeIf { it.isNotBlank() }?.let { carnetCle = it.trim() }
    }
}
