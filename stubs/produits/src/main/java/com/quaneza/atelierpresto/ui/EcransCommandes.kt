// Stand-in for the maker's supplier order screens: orders,
// price requests, suppliers and products, as plain lists over the shared order list; a change
// hands the whole new list back through onChange.
package com.quaneza.atelierpresto.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.StatutCommande

private fun CommandeFournisseur.resume() = "$numero · $fournisseur · $produit × $quantite · ${statut.libelle}"

private fun List<CommandeFournisseur>.avecStatut(c: CommandeFournisseur, s: StatutCommande) =
    map { if (it.id == c.id) it.copy(statut = s) else it }

/** Commandes passées : réception puis vérification. */
@Composable
fun CommandesFournisseurScreen(commandes: List<CommandeFournisseur>, onChange: (List<CommandeFournisseur>) -> Unit) =
    EcranSimple("Commandes – ${commandes.count { !it.statut.verifiee }} à recevoir") {
        val passees = commandes.filter { it.statut != StatutCommande.DEMANDE_PRIX }
        EtatListe(false, null, passees.isEmpty()) {}
        passees.forEach { c ->
            Ligne(c.resume()) {
                when (c.statut) {
                    StatutCommande.COMMANDEE -> TextButton(onClick = { onChange(commandes.avecStatut(c, StatutCommande.RECUE)) }) { Text("Reçue") }
                    StatutCommande.RECUE -> TextButton(onClick = { onChange(commandes.avecStatut(c, StatutCommande.VERIFIEE)) }) { Text("Vérifiée") }
                    else -> {}
                }
            }
        }
    }

/** Demandes de prix en cours ; « Commander » les passe en commande. */
@Composable
fun DemandesPrixScreen(commandes: List<CommandeFournisseur>, onChange: (List<CommandeFournisseur>) -> Unit) =
    EcranSimple("Demandes de prix") {
        val demandes = commandes.filter { it.statut == StatutCommande.DEMANDE_PRIX }
        EtatListe(false, null, demandes.isEmpty()) {}
        demandes.forEach { c ->
            Ligne(c.resume()) {
                TextButton(onClick = { onChange(commandes.avecStatut(c, StatutCommande.COMMANDEE)) }) { Text("Commander") }
            }
        }
    }

/** Fournisseurs des commandes, avec leur nombre de commandes. */
@Composable
fun FournisseursScreen(commandes: List<CommandeFournisseur>, onChange: (List<CommandeFournisseur>) -> Unit) =
    EcranSimple("Fournisseurs") {
        val parFournisseur = commandes.groupBy { it.fournisseur }.toSortedMap()
        EtatListe(false, null, parFournisseur.isEmpty()) {}
        parFournisseur.forEach { (f, cs) -> Ligne("$f · ${cs.size} commande(s)") }
    }

/** Produits commandés, avec leur quantité totale. */
@Composable
fun ProduitsScreen(commandes: List<CommandeFournisseur>, onChange: (List<CommandeFournisseur>) -> Unit) =
    EcranSimple("Produits") {
        val parProduit = commandes.groupBy { it.produit }.toSortedMap()
        EtatListe(false, null, parProduit.isEmpty()) {}
        parProduit.forEach { (p, cs) -> Ligne("$p · ${cs.sumOf { it.quantite }} au total") }
    }
