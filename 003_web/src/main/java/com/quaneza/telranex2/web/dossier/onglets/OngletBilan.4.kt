/*
 * Renders the block of documents handed to the client: eight checkboxes in two equal-width rows of
 * four, then a text field for other documents. No edit changes `d` directly; each one passes
 * `onModifier` a function from document to document, built with `copy`, and the caller applies it
 * to the document it holds.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.telranex2.model.DocumentsTransmis
import com.quaneza.telranex2.web.components.TitreBloc
import com.quaneza.telranex2.web.components.VChamp

// Block listing the documents transmitted to the client: two rows of checkboxes
// and a free-text field for the other documents.
@Composable
private fun DocumentsTransmisBloc(
    d: DocumentsTransmis,
    onModifier: ((DocumentsTransmis) -> DocumentsTransmis) -> Unit,
) {
    TitreBloc("Documents transmis au client", modifier = Modifier.padding(bottom = 8.dp))

    // One checkbox bound to a field of DocumentsTransmis through `set`.
    @Composable
    fun case(
        value: Boolean,
        label: String,
        set: DocumentsTransmis.(Boolean) -> DocumentsTransmis,
        modifier: Modifier,
    ) {
        Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
            // The update is built from the `doc` that `onModifier` supplies rather than from `d`,
            // so the caller chooses which document it applies to.
            Checkbox(checked = value, onCheckedChange = { checked -> onModifier { doc -> doc.set(checked) } })
            Text(label, style = MaterialTheme.typography.bodySmall)
        }
    }

    // Every cell has weight 1f, so the four share the row width minus three 10 dp gaps equally.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each setter changes one field only; for example, unticking "Bilan" sends `doc.copy(bilan
        // = false)` and keeps the other seven flags.
        case(d.demandeInfos, "Demande d'infos", { copy(demandeInfos = it) }, Modifier.weight(1f))
        case(d.noteDeCalcul, "Note de calcul", { copy(noteDeCalcul = it) }, Modifier.weight(1f))
        case(d.procedure, "Procédure", { copy(procedure = it) }, Modifier.weight(1f))
        case(d.bilan, "Bilan", { copy(bilan = it) }, Modifier.weight(1f))
    }
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Same layout and update pattern as the first row, covering the remaining four flags.
        case(d.fds, "FDS", { copy(fds = it) }, Modifier.weight(1f))
        case(d.ccpu, "CCPU", { copy(ccpu = it) }, Modifier.weight(1f))
        case(d.qmosQs, "QMOS / QS", { copy(qmosQs = it) }, Modifier.weight(1f))
        case(d.autres, "Autres", { copy(autres = it) }, Modifier.weight(1f))
    }
    Spacer(Modifier.height(8.dp))
    // Each text change replaces only `autresListe`, through the same `onModifier` route as the
    // checkboxes.
    VChamp(
        d.autresListe,
        { v -> onModifier { doc -> doc.copy(autresListe = v) } },
        Modifier.fillMaxWidth(),
        label = "Autres documents",
    )
}
