// Stand-in for the maker's label and sheet-listing views:
// the label queue with its Zebra printer settings and printing, and the sheet listing, as plain
// lists whose buttons call back the callbacks handed in.
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.TigeEcrouItem
import com.quaneza.atelierpresto.model.ToleCategory
import com.quaneza.atelierpresto.model.ToleItem
import com.quaneza.atelierpresto.printing.LabelJob
import com.quaneza.atelierpresto.printing.ZebraLabels
import com.quaneza.atelierpresto.printing.ZebraPrinterConfig
import com.quaneza.atelierpresto.resume
import com.quaneza.atelierpresto.sendRawToPrinter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** File d'étiquettes des tiges / écrous du site choisi, réglage de l'imprimante et impression. */
@Composable
fun EtiquettesScreen(
    tiges: List<TigeEcrouItem>,
    isLoading: Boolean,
    selectedSite: SiteImputation,
    onSiteChange: (SiteImputation) -> Unit,
    labelQueue: List<LabelJob>,
    onLabelQueueChange: (List<LabelJob>) -> Unit,
    printerConfig: ZebraPrinterConfig?,
    onPrinterConfig: (ZebraPrinterConfig) -> Unit,
) = EcranSimple("Étiquettes – ${labelQueue.sumOf { it.copies }} à imprimer") {
    val config = printerConfig ?: ZebraPrinterConfig()
    val scope = rememberCoroutineScope()
    var message by remember { mutableStateOf<String?>(null) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(config.host, { onPrinterConfig(config.copy(host = it)) }, label = { Text("Imprimante") }, singleLine = true)
        OutlinedTextField(config.port.toString(), { v -> v.toIntOrNull()?.let { onPrinterConfig(config.copy(port = it)) } },
            label = { Text("Port") }, singleLine = true)
        OutlinedTextField(config.dpi.toString(), { v -> v.toIntOrNull()?.let { onPrinterConfig(config.copy(dpi = it)) } },
            label = { Text("dpi") }, singleLine = true)
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(enabled = labelQueue.isNotEmpty(), onClick = {
            message = null
            scope.launch {
                message = try {
                    sendRawToPrinter(config.host.trim(), config.port, ZebraLabels.zpl(labelQueue, config.dpi))
                    onLabelQueueChange(emptyList())
                    "Étiquettes envoyées à l'imprimante."
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    "Impression impossible : ${e.message}"
                }
            }
        }) { Text("Imprimer") }
        OutlinedButton(enabled = labelQueue.isNotEmpty(), onClick = { onLabelQueueChange(emptyList()) }) { Text("Vider la file") }
        message?.let { Text(it, color = MaterialTheme.colorScheme.onBackground) }
    }
    Text("File d'impression", fontWeight = FontWeight.Bold)
    if (labelQueue.isEmpty()) Text("Aucune étiquette en file.", color = MaterialTheme.colorScheme.outline)
    labelQueue.forEach { job ->
        Ligne("${job.item.resume()} · id ${job.idCCPU} · ${job.copies} ex.") {
            TextButton(onClick = { onLabelQueueChange(labelQueue.map { if (it == job) it.copy(copies = it.copies + 1) else it }) }) { Text("+1") }
            TextButton(enabled = job.copies > 1, onClick = {
                onLabelQueueChange(labelQueue.map { if (it == job) it.copy(copies = it.copies - 1) else it })
            }) { Text("−1") }
            TextButton(onClick = { onLabelQueueChange(labelQueue - job) }) { Text("Retirer") }
        }
    }
    Text("Tiges / écrous", fontWeight = FontWeight.Bold)
    Puces(SiteImputation.entries, { it.libelle }, { it == selectedSite }, onSiteChange)
    EtatListe(isLoading, null, tiges.isEmpty()) {}
    tiges.filter { it.site == selectedSite }.forEach { t ->
        val id = CcpuApi.apiIdOf(t)
        Ligne(t.resume()) {
            TextButton(enabled = id != null && labelQueue.none { it.idCCPU == id }, onClick = {
                onLabelQueueChange(labelQueue + LabelJob(t, id!!))
            }) { Text("Ajouter") }
        }
    }
}

/** Listing des tôles en stock des nuances cochées. */
@Composable
fun ListingTolesVue(
    toles: List<ToleItem>,
    selectedCategories: Set<ToleCategory>,
    onEditTole: (ToleItem) -> Unit,
    onAddTole: () -> Unit,
    onDeleteTole: (ToleItem) -> Unit,
    tolesError: String?,
    onRetry: () -> Unit,
) = EcranSimple("Listing tôles") {
    Button(onClick = onAddTole) { Text("Nouvelle tôle") }
    val listees = toles.filter { !it.isHorsStock && it.nuance in selectedCategories }
    EtatListe(false, tolesError, listees.isEmpty(), onRetry)
    listees.groupBy { it.nuance }.toSortedMap().forEach { (nuance, groupe) ->
        Text("${nuance.libelle} (${groupe.size})", fontWeight = FontWeight.Bold)
        groupe.sortedBy { it.epaisseur }.forEach { t ->
            Ligne(t.resume()) {
                TextButton(onClick = { onEditTole(t) }) { Text("Modifier") }
                TextButton(onClick = { onDeleteTole(t) }) { Text("Supprimer") }
            }
        }
    }
}
