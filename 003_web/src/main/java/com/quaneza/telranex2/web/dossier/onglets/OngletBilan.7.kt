/*
 * Draws the Injection section of an intervention report: one row per paste reference, then the
 * bâton quantity and lot number, then three pressure readings in bar. No field is changed in
 * place. Each field instead hands onModifier a function that rebuilds the BilanIntervention with
 * copy, starting from the value it receives. So an edit works on the state given at call time, not
 * on the b captured when the row was drawn.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.telranex2.model.BilanIntervention
import com.quaneza.telranex2.web.components.VBoutonIcone
import com.quaneza.telranex2.web.components.VChamp
import com.quaneza.telranex2.web.components.VChampEntier
import com.quaneza.telranex2.web.components.VSection
import com.quaneza.telranex2.web.theme.VColors

@Composable
fun Injection(b: BilanIntervention, onModifier: ((BilanIntervention) -> BilanIntervention) -> Unit) {
    VSection("Injection") {
        // -- Références pâtes --
        b.referencesPate.forEachIndexed { i, ref ->
            Row(
                modifier = Modifier.padding(vertical = 3.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // The callback is remembered per onModifier and index i, so a row keeps one lambda
                // across recompositions but gets a new one when its position changes. An edit
                // copies the list and replaces only slot i: ["A","B"] with v="C" at i=1 gives
                // ["A","C"].
                VChamp(
                    valeur = ref,
                    onChange = remember(onModifier, i) {
                        { v: String ->
                            onModifier { it.copy(referencesPate = it.referencesPate.toMutableList().apply { set(i, v) }) }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    label = "Référence pâte ${i + 1}"
                )
                Spacer(Modifier.width(12.dp))
                VBoutonIcone(
                    icone = Icons.Filled.Menu,
                    // No action bound to this button
                    onClick = remember { { } },
                    hint = "Choisir une pâte"
                )
                Spacer(Modifier.width(8.dp))
                VBoutonIcone(
                    icone = Icons.Outlined.Delete,
                    onClick = remember(onModifier, i) {
                        {
                            // Deletion keeps every entry except the one at i, so [A,B,C] with i=1
                            // becomes [A,C]. The rows after it shift down one index, and because i
                            // is a remember key, their callbacks are rebuilt to point at their new
                            // positions.
                            onModifier { it.copy(referencesPate = it.referencesPate.filterIndexed { index, _ -> index != i }) }
                        }
                    },
                    couleur = VColors.RougeClair,
                    hint = "Effacer"
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // -- Quantité de bâtons + n° de lot --
        Row(
            modifier = Modifier.padding(vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The integer field reports an Int?, and a null value is stored as is, which leaves
            // quantiteBatons unset rather than zero.
            VChampEntier(
                valeur = b.quantiteBatons,
                onChange = remember(onModifier) { { v: Int? -> onModifier { it.copy(quantiteBatons = v) } } },
                modifier = Modifier.weight(1f),
                label = "Quantité de bâtons injectés"
            )
            VChamp(
                valeur = b.numeroLot,
                onChange = remember(onModifier) { { v: String -> onModifier { it.copy(numeroLot = v) } } },
                modifier = Modifier.weight(1f),
                label = "N° de lot"
            )
        }
        val perteBar = b.perteChargePremierBatonBar
        // Each pressure line writes a nullable Double back to its own field. These lambdas take no
        // index, so they are keyed on onModifier alone.
        LigneBar("Perte de charge au 1er baton", perteBar, remember(onModifier) { { v: Double? -> onModifier { it.copy(perteChargePremierBatonBar = v) } } })
        LigneBar("Pression de service", b.pressionServiceBar, remember(onModifier) { { v: Double? -> onModifier { it.copy(pressionServiceBar = v) } } })
        LigneBar("Pression d'huile max au Manomètre", b.pressionHuileMaxBar, remember(onModifier) { { v: Double? -> onModifier { it.copy(pressionHuileMaxBar = v) } } })
    }
}
