/*
 * Builds the transport screen: a top sub-menu bar listing the shipping screens plus settings,
 * above the shared ExpExpress module. The AppViewModel holds the shared state. Its current screen
 * picks the highlighted entry, and a click calls changerEcran. Mails from the module are sent with
 * the remembered Gmail auth and the current user.
 */
package com.quaneza.telranex2.web.atelier

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.quaneza.atelierpresto.rememberGmailAuth
import com.quaneza.atelierpresto.model.Utilisateur
import com.quaneza.atelierpresto.ui.envoyerMailExpExpress
import com.quaneza.expexpress.AppViewModel
import com.quaneza.expexpress.ECRANS_EXPEDITIONS
import com.quaneza.expexpress.Ecran
import com.quaneza.expexpress.ExpExpressModule
import com.quaneza.expexpress.icone
import com.quaneza.expexpress.nombreAValider
import com.quaneza.telranex2.web.theme.VColors

// =====================================================================================================
// Module Transport — embarque le module ExpExpress partagé sous son propre menu haut
// =====================================================================================================

@Composable
private fun ModuleTransport(utilisateur: Utilisateur, expExpress: AppViewModel) {
    val gmail = rememberGmailAuth()
    // Colours cycle by index modulo six, so a seventh screen would reuse Bleu.
    val couleurs = listOf(VColors.Bleu, VColors.Violet, VColors.Sarcelle, VColors.Rose, VColors.OrangeTitre, VColors.EncreDouce)
    // Settings is appended last, so it always ends the bar.
    val ecrans = ECRANS_EXPEDITIONS + Ecran.PARAMETRES
    val entrees = ecrans.mapIndexed { i, e ->
        // Seul l'écran des envois affiche le nombre de mails à valider
        SousMenu(e.libelle, e.icone, couleurs[i % couleurs.size],
            expExpress.nombreAValider.takeIf { e == Ecran.ENVOIS })
    }
    Column(Modifier.fillMaxSize()) {
        // indexOf gives -1 for a screen not in the list, and coerceAtLeast(0) then highlights the
        // first entry.
        val selection = ecrans.indexOf(expExpress.ecran).coerceAtLeast(0)
        // The clicked index maps back into the same list that built the entries.
        BarreSousMenu(entrees, selection, utilisateur) { expExpress.changerEcran(ecrans[it]) }
        // weight(1f) gives the module all the height left below the bar.
        Box(Modifier.weight(1f)) {
            ExpExpressModule(
                expExpress = expExpress,
                onEnvoyerMail = { mail -> envoyerMailExpExpress(mail, gmail, utilisateur) }
            )
        }
    }
}
