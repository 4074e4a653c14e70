/*
 * Builds the sections of an intervention report form (injection, paste volume, reinforcements and
 * acceptance report) as Compose UI. Each section reads its values from an immutable record and
 * never edits that record directly. Every field change becomes a function from the current record
 * to a copy with one field replaced. That function is passed to onModifier, so the caller applies
 * it to whatever state it holds. Paired decimals go through LigneChampsDouble, single pressures
 * through LigneBar, and free text through VChampTexteEtendu.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.Construction
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.Summarize
import androidx.compose.material.icons.outlined.Vaccines
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.telranex2.model.BilanIntervention
import com.quaneza.telranex2.model.Renforts
import com.quaneza.telranex2.web.components.VChampDecimal
import com.quaneza.telranex2.web.components.VChampTexteEtendu
import com.quaneza.telranex2.web.components.VSection
import com.quaneza.telranex2.web.theme.VColors

// --- Injection -------------------------------------------------------------

@Composable
private fun Injection(
    b: BilanIntervention,
    onModifier: ((BilanIntervention) -> BilanIntervention) -> Unit,
    modifier: Modifier,
) {
    // Only this section forwards the caller's modifier to VSection; the other sections build
    // theirs internally.
    VSection(modifier, "Injection", Icons.Outlined.Vaccines, VColors.cyan) {
        // Each label is paired with a lambda that receives a per-field transform m and lifts it
        // into a whole-record update, so the row can change one field without knowing the record
        // type.
        LigneChampsDouble(
            "Volume injecté (l)" to { m -> onModifier { it.copy(volumeInjecte = m(it.volumeInjecte)) } },
            "Pression d'injection (bar)" to { m -> onModifier { it.copy(pressionInjection = m(it.pressionInjection)) } },
            values = b,
        )
        // The three reference pressures replace their field with the new value v outright, and v
        // may be null when the field is cleared.
        LigneBar("Pression max repère", b.pressionMaxRepere) { v ->
            onModifier { it.copy(pressionMaxRepere = v) }
        }
        LigneBar("Pression = →", b.pressionATRepere) { v ->
            onModifier { it.copy(pressionATRepere = v) }
        }
        LigneBar("Pression min repère", b.pressionMinRepere) { v ->
            onModifier { it.copy(pressionMinRepere = v) }
        }
    }
}
// --- Volume de pâte --------------------------------------------------------

@Composable
private fun VolumePate(b: BilanIntervention, onModifier: ((BilanIntervention) -> BilanIntervention) -> Unit) {
    VSection(icone = Icons.Outlined.Science, couleur = VColors.violet,
        actions = {
            Text("Informatif — n'affecte pas la facturation (jusqu'à 0,5 l par prise facturé en garantie).")
        }) {
        // The billed volume is recomputed on every recomposition and never stored. It is the
        // observed volume, with null read as 0.0, capped at 0.5: 1.2 shows 0.5, 0.3 shows 0.3 and
        // null shows 0.0. Its update lambda ignores input and its label is listed in readOnly, so
        // it cannot be edited. Only the displayed copy carries the value, and b is unchanged.
        LigneChampsDouble(
            "Volume constaté (l)" to { m -> onModifier { it.copy(volumePateConstate = m(it.volumePateConstate)) } },
            "Volume facturé (l)" to { _ -> },
            values = b.copy(volumePateFacture = (b.volumePateConstate ?: 0.0).coerceAtMost(0.5)),
            readOnly = listOf("Volume facturé (l)"),
        )
    }
}

// --- Renforts / maintiens --------------------------------------------------

@Composable
private fun RenfortsBloc(r: Renforts, onModifier: ((Renforts) -> Renforts) -> Unit) {
    VSection(titre = "Renforts / maintiens", icone = Icons.Outlined.Construction, couleur = VColors.orange) {
        // These rows follow the same pattern, but the transforms apply to the Renforts record, and
        // r supplies the values for both rows.
        LigneChampsDouble(
            "Sommier (vis)" to { m -> onModifier { it.copy(sommierVis = m(it.sommierVis)) } },
            "Sommier (injection)" to { m -> onModifier { it.copy(sommierInjection = m(it.sommierInjection)) } },
            values = r,
        )
        LigneChampsDouble(
            "Chute (ml)" to { m -> onModifier { it.copy(chuteMl = m(it.chuteMl)) } },
            "Zone cuvelage (m²)" to { m -> onModifier { it.copy(zoneCuvelageM2 = m(it.zoneCuvelageM2)) } },
            values = r,
        )
        // Here `it` is the new text and x is the current record, so the typed text replaces
        // commentaires in the latest state rather than in r.
        VChampTexteEtendu("Commentaires renforts", r.commentaires, { onModifier { x -> x.copy(commentaires = it) } },
            modifier = Modifier.fillMaxWidth())
    }
}

// --- Procès-verbal ---------------------------------------------------------

@Composable
private fun ProcesVerbal(
    b: BilanIntervention,
    onModifier: ((BilanIntervention) -> BilanIntervention) -> Unit,
    onCopieDevis: () -> Unit,
) {
    // The action button only invokes onCopieDevis; this section shows whatever procesVerbal the
    // next b carries.
    VSection(titre = "Procès-verbal de réception", icone = Icons.Outlined.Assignment, couleur = VColors.vert,
        actions = {
            OutlinedButton(onClick = onCopieDevis) {
                // The icon has no content description because the "Copier devis" text beside it
                // already labels the button.
                Icon(Icons.Outlined.Summarize, null, modifier = ICONE_BTN)
                Spacer(Modifier.width(4.dp))
                Text("Copier devis")
            }
        }) {
        // The typed text is written into procesVerbal as entered, with no trimming or formatting
        // here.
        VChampTexteEtendu(
            label = "Procès-verbal de réception / paillasson (texte libre, modifiable, conservé tel quel)",
            valeur = b.procesVerbal,
            onChange = { onModifier { x -> x.copy(procesVerbal = it) } },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
