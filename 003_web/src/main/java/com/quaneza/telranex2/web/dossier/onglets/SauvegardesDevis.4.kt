/*
 * Shows a saved quote version beside the current quote, passing ApercuDevis a timestamped title
 * and a restore action.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.model.SauvegardeDevis
import com.quaneza.telranex2.model.changementsDevis
import com.quaneza.telranex2.web.components.dateHeureLocale

/**
 * ApercuDevis takes its arguments by position, so the saved quote comes before the current one.
 * The changementsDevis result, recomputed on every recomposition, sits just before onRestaurer.
 */
@Composable
internal fun ApercuSauvegarde(
    s: SauvegardeDevis,
    actuel: Devis,
    modifier: Modifier,
    onRestaurer: () -> Unit
) {
    // Restaurable seulement si la sauvegarde diffère du devis actuel
    ApercuDevis(
        "Version du ${dateHeureLocale(s.horodatage)}",
        s.devis,
        actuel,
        modifier,
        "Restaurer cette version",
        changementsDevis(s.devis, actuel).isNotEmpty(),
        onRestaurer
    )
}
