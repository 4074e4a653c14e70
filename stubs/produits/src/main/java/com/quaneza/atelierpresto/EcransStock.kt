// Stand-in for the maker's stock screens: sheets, rods/nuts
// and the sheet listing, shown as plain filtered lists; every choice and button calls back the
// callbacks handed in.
package com.quaneza.atelierpresto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.TigeEcrouItem
import com.quaneza.atelierpresto.model.ToleCategory
import com.quaneza.atelierpresto.model.ToleItem
import com.quaneza.atelierpresto.ui.EcranSimple
import com.quaneza.atelierpresto.ui.EtatListe
import com.quaneza.atelierpresto.ui.Ligne
import com.quaneza.atelierpresto.ui.Puces

internal fun ToleItem.resume() =
    "$repere · coulée $noCoulee · $epaisseur mm · ${nuance.libelle}" + if (isHorsStock) " · HORS STOCK" else ""

internal fun TigeEcrouItem.resume() = "$repere · commande $noCommande · ${nuanceCode.libelle}"

@Composable
fun TolesScreen(
    allTolesSitePool: List<ToleItem>,
    filteredTolePool: List<ToleItem>,
    isLoadingToles: Boolean,
    errorToles: String?,
    onReloadToles: () -> Unit,
    selectedTole: ToleItem?,
    toleSearchCoulee: String,
    onToleSearchCouleeChange: (String) -> Unit,
    selectedEpaisseur: Int?,
    onEpaisseurChange: (Int?) -> Unit,
    selectedCategoryFilter: ToleCategory?,
    onCategoryChange: (ToleCategory?) -> Unit,
    selectedSiteToles: SiteImputation,
    onSiteTolesChange: (SiteImputation) -> Unit,
    onToleSelect: (ToleItem?) -> Unit,
    onToleEdit: (ToleItem) -> Unit,
    onCloseTole: () -> Unit,
    onNewTole: () -> Unit,
    onToleDelete: (ToleItem) -> Unit,
    onResetFiltres: () -> Unit,
) = EcranSimple("Tôles – ${filteredTolePool.size} / ${allTolesSitePool.size}") {
    Puces(SiteImputation.entries, { it.libelle }, { it == selectedSiteToles }, onSiteTolesChange)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(toleSearchCoulee, onToleSearchCouleeChange, label = { Text("Coulée ou repère") }, singleLine = true)
        Button(onClick = onNewTole) { Text("Nouvelle tôle") }
        OutlinedButton(onClick = onResetFiltres) { Text("Réinitialiser les filtres") }
        OutlinedButton(onClick = onReloadToles) { Text("Recharger") }
    }
    Puces(allTolesSitePool.map { it.epaisseur }.distinct().sorted(), { "$it mm" }, { it == selectedEpaisseur }) {
        onEpaisseurChange(if (it == selectedEpaisseur) null else it)
    }
    Puces(ToleCategory.entries, { it.libelle }, { it == selectedCategoryFilter }) {
        onCategoryChange(if (it == selectedCategoryFilter) null else it)
    }
    selectedTole?.let { t ->
        Ligne("Sélection : ${t.resume()}", choisie = true) {
            TextButton(onClick = { onToleEdit(t) }) { Text("Modifier") }
            TextButton(onClick = onCloseTole) { Text("Fermer") }
        }
    }
    EtatListe(isLoadingToles, errorToles, filteredTolePool.isEmpty(), onReloadToles)
    filteredTolePool.forEach { t ->
        Ligne(t.resume(), t.id == selectedTole?.id, { onToleSelect(t) }) {
            TextButton(onClick = { onToleEdit(t) }) { Text("Modifier") }
            TextButton(onClick = { onToleDelete(t) }) { Text("Supprimer") }
        }
    }
}

@Composable
fun TigesEcrousScreen(
    allEcrousSitePool: List<TigeEcrouItem>,
    filteredEcrouPool: List<TigeEcrouItem>,
    isLoading: Boolean,
    errorMessage: String?,
    onReload: () -> Unit,
    selectedEcrou: TigeEcrouItem?,
    filterRepere: String,
    onFilterRepereChange: (String) -> Unit,
    filterNoCommande: String,
    onFilterNoCommandeChange: (String) -> Unit,
    selectedSiteTE: SiteImputation,
    onSiteTEChange: (SiteImputation) -> Unit,
    selectedNuanceTE: NuanceTigeEcrou?,
    onNuanceTEChange: (NuanceTigeEcrou?) -> Unit,
    onEcrouSelect: (TigeEcrouItem?) -> Unit,
    onEcrouEdit: (TigeEcrouItem) -> Unit,
    onCloseEcrou: () -> Unit,
    onNewEcrou: () -> Unit,
    onEcrouDelete: (TigeEcrouItem) -> Unit,
    onAjouterALEtiquette: (TigeEcrouItem) -> Unit,
    onResetFiltres: () -> Unit,
) = EcranSimple("Tiges / écrous – ${filteredEcrouPool.size} / ${allEcrousSitePool.size}") {
    Puces(SiteImputation.entries, { it.libelle }, { it == selectedSiteTE }, onSiteTEChange)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(filterRepere, onFilterRepereChange, label = { Text("Repère") }, singleLine = true)
        OutlinedTextField(filterNoCommande, onFilterNoCommandeChange, label = { Text("N° de commande") }, singleLine = true)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = onNewEcrou) { Text("Nouvelle tige / écrou") }
        OutlinedButton(onClick = onResetFiltres) { Text("Réinitialiser les filtres") }
        OutlinedButton(onClick = onReload) { Text("Recharger") }
    }
    Puces(NuanceTigeEcrou.entries, { it.libelle }, { it == selectedNuanceTE }) {
        onNuanceTEChange(if (it == selectedNuanceTE) null else it)
    }
    selectedEcrou?.let { t ->
        Ligne("Sélection : ${t.resume()}", choisie = true) {
            TextButton(onClick = { onEcrouEdit(t) }) { Text("Modifier") }
            TextButton(onClick = onCloseEcrou) { Text("Fermer") }
        }
    }
    EtatListe(isLoading, errorMessage, filteredEcrouPool.isEmpty(), onReload)
    filteredEcrouPool.forEach { t ->
        Ligne(t.resume(), t.id == selectedEcrou?.id, { onEcrouSelect(t) }) {
            TextButton(onClick = { onAjouterALEtiquette(t) }) { Text("Étiquette") }
            TextButton(onClick = { onEcrouEdit(t) }) { Text("Modifier") }
            TextButton(onClick = { onEcrouDelete(t) }) { Text("Supprimer") }
        }
    }
}

/** Listing des tôles en stock (hors stock exclues) du site choisi, par nuance cochée. */
@Composable
fun ListingTolesScreen(
    allTolesPool: List<ToleItem>,
    isLoadingToles: Boolean,
    errorToles: String?,
    onReloadToles: () -> Unit,
    selectedSite: SiteImputation,
    onSiteChange: (SiteImputation) -> Unit,
    selectedNuancesCodes: Set<ToleCategory>,
    onNuancesChange: (ToleCategory) -> Unit,
) = EcranSimple("Listing tôles") {
    Puces(SiteImputation.entries, { it.libelle }, { it == selectedSite }, onSiteChange)
    Puces(ToleCategory.entries, { it.libelle }, { it in selectedNuancesCodes }, onNuancesChange)
    val listees = allTolesPool.filter { it.site == selectedSite && !it.isHorsStock && it.nuance in selectedNuancesCodes }
    EtatListe(isLoadingToles, errorToles, listees.isEmpty(), onReloadToles)
    listees.groupBy { it.nuance }.toSortedMap().forEach { (nuance, toles) ->
        Text("${nuance.libelle} (${toles.size})", fontWeight = FontWeight.Bold)
        toles.sortedBy { it.epaisseur }.forEach { Ligne(it.resume()) }
    }
}
