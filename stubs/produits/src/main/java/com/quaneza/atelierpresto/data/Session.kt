// Stand-in for the maker's sign-in session: a plain
// local login, without a server. Any non-blank login opens the session.
package com.quaneza.atelierpresto.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quaneza.atelierpresto.StatutGmail
import com.quaneza.atelierpresto.cleJetonGmail
import com.quaneza.atelierpresto.loadSetting
import com.quaneza.atelierpresto.model.Utilisateur

object Session {
    /** Utilisateur connecté (état Compose), null hors session. */
    var utilisateur by mutableStateOf<Utilisateur?>(null)
        private set

    /** Session reprise d'un lancement précédent : jamais ici, chaque lancement se reconnecte. */
    val restauree: Boolean = false

    /** Ouvre la session pour [login] ; « jean.dupont » donne le prénom Jean et le nom Dupont. */
    fun connecter(login: String) {
        val l = login.trim()
        require(l.isNotEmpty()) { "Identifiant vide." }
        val parties = l.substringBefore('@').split('.', '_', '-').filter { it.isNotBlank() }
            .map { p -> p.replaceFirstChar { it.uppercase() } }
        utilisateur = Utilisateur(
            login = l,
            prenom = if (parties.size >= 2) parties.first() else "",
            nom = if (parties.size >= 2) parties.drop(1).joinToString(" ") else parties.firstOrNull().orEmpty(),
        )
        // Le statut Gmail suit l'autorisation déjà donnée par cet utilisateur sur ce poste.
        StatutGmail.autorise = !loadSetting(cleJetonGmail(l)).isNullOrBlank()
    }

    /** Revérifie la session : une session locale reste valable. */
    suspend fun verifier() {}

    fun deconnecter() {
        utilisateur = null
        StatutGmail.autorise = false
    }
}
