/*
 * Shows the supplier-orders module: the orders are fetched once, the count of unverified ones
 * becomes the badge on the first menu entry, and the tab picked in the menu bar decides which tab
 * body is drawn. The two remembered states, current tab and order list, are shared by the menu,
 * the badge and the orders tab.
 */
package com.quaneza.telranex2.web.atelier

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.RequestQuote
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.Utilisateur
import com.quaneza.telranex2.web.theme.VColors
import java.util.concurrent.CancellationException

// Keeps the current tab and the supplier orders, loads the orders,
// builds the side menu and shows the selected tab.
@Composable
private fun ModuleCommandes(utilisateur: Utilisateur) {
    var onglet by remember { mutableStateOf(OngletCommandes.COMMANDES) }
    var commandes by remember { mutableStateOf<List<CommandeFournisseur>>(emptyList()) }
    // The Unit key makes the load run once when the module enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            commandes = CcpuApi.listeCommandesFournisseurs()
        } catch (e: CancellationException) {
            // Rethrown so that leaving the screen still cancels the coroutine instead of it being
            // swallowed by the catch below.
            throw e
        } catch (e: Throwable) {
            // A failed load leaves the list empty.
        }
    }
    // Example: five orders with two verified give a badge of 3.
    val aRecevoir = commandes.count { !it.statut.verifiee }
    val entrees = listOf(
        SousMenu("Commandes", Icons.Filled.ShoppingCart, VColors.Bleu, badge = aRecevoir),
        SousMenu("Demandes de prix", Icons.Filled.RequestQuote, VColors.Violet),
        SousMenu("Fournisseurs", Icons.Filled.Storefront, VColors.Sarcelle),
        SousMenu("Produits", Icons.Filled.Inventory2, VColors.OrangeTitre)
    )
    Column(Modifier.fillMaxSize()) {
        // The bar reports a position, and values()[it] turns it into the enum by declaration
        // order, so the entries list must stay in the same order as OngletCommandes.
        BarreSousMenu(entrees, onglet.ordinal, utilisateur) { onglet = OngletCommandes.values()[it] }
        Onglets(onglet) { o ->
            when (o) {
                // The refresh callback replaces the whole list, which also recomputes the badge.
                OngletCommandes.COMMANDES -> CommandesTab(commandes) { commandes = CcpuApi.listeCommandesFournisseurs() }
                OngletCommandes.FOURNISSEURS -> FournisseursTab()
                OngletCommandes.DEMANDES -> DemandesTab()
                OngletCommandes.PRODUITS -> ProduitsTab()
            }
        }
    }
}
