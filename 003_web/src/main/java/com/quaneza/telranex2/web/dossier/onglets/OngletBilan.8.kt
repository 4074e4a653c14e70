/*
 * Renders an editable form for a Renforts value in Compose: eight counted cells in three rows,
 * then a free-text field and an optional number. No field changes r directly. Each edit is sent to
 * onModifier as a function from Renforts to Renforts, so the caller applies it to whatever state
 * it holds, and r is only read for display. Counted cells go through the local cellule helper,
 * while the last row builds its updates inline.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.quaneza.telranex2.model.Renforts
import com.quaneza.telranex2.web.components.VChamp
import com.quaneza.telranex2.web.components.VChampEntier

// Lays out the "renforts" block: rows of counted fields, a free-text field and a number field.
@Composable
fun ColumnScope.RenfortsBloc(r: Renforts, onModifier: ((Renforts) -> Renforts) -> Unit) {
    /**
     * Cellule « Renforts » : la [valeur] au-dessus, le [label] en sous-titre gris en dessous.
     * [maj] construit, pour une nouvelle valeur, la mise à jour à transmettre à onModifier.
     */
    @Composable
    fun cellule(label: String, valeur: Int, maj: (Int) -> (Renforts) -> Renforts, modifier: Modifier) {
        Column(modifier) {
            // An emptied field reports null, which is stored as 0 here; for example, clearing «
            // Barreaux » yields x.copy(barreaux = 0).
            VChampEntier(valeur, { v -> onModifier(maj(v ?: 0)) }, Modifier.fillMaxWidth())
            BasicText(label, style = TextStyle(color = Color.Gray))
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // The update builders capture nothing from the composition, so remember without keys keeps
        // one instance per cell across recompositions.
        cellule("Collier de retenue", r.collierRetenue, remember { { v: Int -> { x: Renforts -> x.copy(collierRetenue = v) } } }, Modifier.weight(1f))
        cellule("Crapot(s)", r.crapots, remember { { v: Int -> { x: Renforts -> x.copy(crapots = v) } } }, Modifier.weight(1f))
        cellule("Syst. maintien", r.systemeMaintien, remember { { v: Int -> { x: Renforts -> x.copy(systemeMaintien = v) } } }, Modifier.weight(1f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        cellule("Jeu de crapots", r.jeuCrapots, remember { { v: Int -> { x: Renforts -> x.copy(jeuCrapots = v) } } }, Modifier.weight(1f))
        cellule("Barreaux", r.barreaux, remember { { v: Int -> { x: Renforts -> x.copy(barreaux = v) } } }, Modifier.weight(1f))
        cellule("Demi collier", r.demiCollier, remember { { v: Int -> { x: Renforts -> x.copy(demiCollier = v) } } }, Modifier.weight(1f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        cellule("Support", r.support, remember { { v: Int -> { x: Renforts -> x.copy(support = v) } } }, Modifier.weight(1f))
        cellule("Étrier", r.etrier, remember { { v: Int -> { x: Renforts -> x.copy(etrier = v) } } }, Modifier.weight(1f))
        // The weighted spacer fills the third column, so the two cells keep the same width as the
        // cells in the rows above.
        Spacer(Modifier.weight(1f))
    }
    Row(
        modifier = Modifier.padding(top = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // These lambdas capture onModifier, so they are remembered keyed on it and rebuilt when
        // the caller passes a new one. Weights 2 and 1 give the text field two thirds of the row
        // width after spacing.
        VChamp(
            r.autre, remember(onModifier) { { v: String -> onModifier { x -> x.copy(autre = v) } } },
            Modifier.weight(2f),
            label = "Autre",
        )
        // Unlike the counted cells, this field keeps null, so autreNombre can stay empty instead
        // of becoming 0.
        VChampEntier(
            r.autreNombre, remember(onModifier) { { v: Int? -> onModifier { x -> x.copy(autreNombre = v) } } },
            Modifier.weight(1f),
            label = "Nombre",
        )
    }
}
