// Stand-in for the maker's stock item dialogs: plain forms
// to create or edit a sheet or a rod/nut, attach a delivery slip, save, and print a label.
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import com.quaneza.atelierpresto.model.PieceJointe
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.TigeEcrouItem
import com.quaneza.atelierpresto.model.ToleCategory
import com.quaneza.atelierpresto.model.ToleItem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.awt.FileDialog
import java.io.File

/** Choix d'un fichier sur le disque, lu comme pièce jointe ; null si abandonné. */
private fun choisirBon(): PieceJointe? {
    val d = FileDialog(null as java.awt.Frame?, "Joindre un bon", FileDialog.LOAD)
    d.isVisible = true
    val nom = d.file ?: return null
    val f = File(d.directory, nom)
    return PieceJointe(f.name, f.readBytes())
}

/** Lance [action] ; occupe l'indicateur pendant l'appel et rend l'erreur éventuelle. */
private fun lancer(scope: CoroutineScope, occupe: (Boolean) -> Unit, erreur: (String?) -> Unit, action: suspend () -> Unit) {
    occupe(true); erreur(null)
    scope.launch {
        try {
            action()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            erreur(e.message ?: "Erreur inconnue")
        } finally {
            occupe(false)
        }
    }
}

/** Fiche d'une tôle : [tole] null pour une nouvelle tôle du site [site]. */
@Composable
fun FicheTolesDialog(
    tole: ToleItem?,
    site: SiteImputation,
    initialCategory: ToleCategory = ToleCategory.MULTI_6,
    onCancel: () -> Unit,
    onSave: suspend (ToleItem, List<PieceJointe>) -> Unit,
) {
    var repere by remember { mutableStateOf(tole?.repere.orEmpty()) }
    var coulee by remember { mutableStateOf(tole?.noCoulee.orEmpty()) }
    var epaisseur by remember { mutableStateOf(tole?.epaisseur?.toString().orEmpty()) }
    var nuance by remember { mutableStateOf(tole?.nuance ?: initialCategory) }
    var horsStock by remember { mutableStateOf(tole?.isHorsStock ?: false) }
    var bons by remember { mutableStateOf(emptyList<PieceJointe>()) }
    var occupe by remember { mutableStateOf(false) }
    var erreur by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { if (!occupe) onCancel() },
        title = { Text(if (tole == null) "Nouvelle tôle – ${site.libelle}" else "Tôle ${tole.repere}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(repere, { repere = it }, label = { Text("Repère") }, singleLine = true)
                OutlinedTextField(coulee, { coulee = it }, label = { Text("N° de coulée") }, singleLine = true)
                OutlinedTextField(epaisseur, { epaisseur = it.filter(Char::isDigit) }, label = { Text("Épaisseur (mm)") }, singleLine = true)
                Puces(ToleCategory.entries, { it.libelle }, { it == nuance }) { nuance = it }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(horsStock, { horsStock = it }); Text("Hors stock")
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { choisirBon()?.let { bons = bons + it } }) { Text("Joindre un bon") }
                    Text(bons.joinToString(", ") { it.nom })
                }
                erreur?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(enabled = !occupe && repere.isNotBlank(), onClick = {
                val t = (tole ?: ToleItem(site = site, repere = "")).copy(
                    repere = repere.trim(), noCoulee = coulee.trim(), epaisseur = epaisseur.toIntOrNull() ?: 0,
                    nuance = nuance, isHorsStock = horsStock,
                )
                lancer(scope, { occupe = it }, { erreur = it }) { onSave(t, bons) }
            }) { Text("Enregistrer") }
        },
        dismissButton = { TextButton(enabled = !occupe, onClick = onCancel) { Text("Annuler") } },
    )
}

/**
 * Fiche d'une tige / d'un écrou : [existing] null pour une nouvelle pièce du site [site].
 * [existantsRepereNue] sert à signaler un repère déjà présent avec la même nuance.
 */
@Composable
fun FicheTigesEcrousDialog(
    existing: TigeEcrouItem?,
    existantsRepereNue: List<TigeEcrouItem>,
    site: SiteImputation,
    onCancel: () -> Unit,
    onSave: suspend (TigeEcrouItem, PieceJointe?) -> Unit,
    onImprimerEtiquette: suspend (TigeEcrouItem) -> Unit,
) {
    var repere by remember { mutableStateOf(existing?.repere.orEmpty()) }
    var commande by remember { mutableStateOf(existing?.noCommande.orEmpty()) }
    var nuance by remember { mutableStateOf(existing?.nuanceCode ?: NuanceTigeEcrou.entries.first()) }
    var bon by remember { mutableStateOf<PieceJointe?>(null) }
    var occupe by remember { mutableStateOf(false) }
    var erreur by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val doublon = existantsRepereNue.any {
        it.id != existing?.id && it.repere.equals(repere.trim(), ignoreCase = true) && it.nuanceCode == nuance
    }
    AlertDialog(
        onDismissRequest = { if (!occupe) onCancel() },
        title = { Text(if (existing == null) "Nouvelle tige / écrou – ${site.libelle}" else "Tige / écrou ${existing.repere}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(repere, { repere = it }, label = { Text("Repère") }, singleLine = true)
                OutlinedTextField(commande, { commande = it }, label = { Text("N° de commande") }, singleLine = true)
                Puces(NuanceTigeEcrou.entries, { it.libelle }, { it == nuance }) { nuance = it }
                if (doublon) Text("Ce repère existe déjà avec cette nuance.", color = MaterialTheme.colorScheme.error)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { choisirBon()?.let { bon = it } }) { Text("Joindre le bon") }
                    Text(bon?.nom.orEmpty())
                }
                if (existing != null) {
                    OutlinedButton(enabled = !occupe, onClick = {
                        lancer(scope, { occupe = it }, { erreur = it }) { onImprimerEtiquette(existing) }
                    }) { Text("Imprimer l'étiquette") }
                }
                erreur?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(enabled = !occupe && repere.isNotBlank(), onClick = {
                val t = (existing ?: TigeEcrouItem(site = site, repere = "")).copy(
                    repere = repere.trim(), noCommande = commande.trim(), nuanceCode = nuance,
                )
                lancer(scope, { occupe = it }, { erreur = it }) { onSave(t, bon) }
            }) { Text("Enregistrer") }
        },
        dismissButton = { TextButton(enabled = !occupe, onClick = onCancel) { Text("Annuler") } },
    )
}
