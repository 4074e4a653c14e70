/*
 * Renders the "Procès-verbal" part of an intervention report as a Compose form. It reads every
 * displayed value from the given BilanIntervention. It never changes that object. Each widget
 * instead reports an edit as a function that copies a bilan with one field replaced. That function
 * is handed to onModifier, and the caller decides when to apply it and to which state. Nested
 * document edits are lifted into the same shape, so every change reaches the caller through the
 * single onModifier channel.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaneza.telranex2.model.BilanIntervention
import com.quaneza.telranex2.model.DocumentsTransmis
import com.quaneza.telranex2.model.ReceptionTravaux
import com.quaneza.telranex2.web.components.TitreBloc
import com.quaneza.telranex2.web.components.VCase
import com.quaneza.telranex2.web.components.VChamp
import com.quaneza.telranex2.web.components.VInterrupteur
import com.quaneza.telranex2.web.components.VSection
import com.quaneza.telranex2.web.theme.VColors

// === Procès-verbal ===

// Chaque modification est transmise sous forme de fonction appliquée au bilan courant.
@Composable
private fun ProcesVerbal(b: BilanIntervention, onModifier: ((BilanIntervention) -> BilanIntervention) -> Unit) {
    // Every callback below builds its copy from `it`, the bilan the caller supplies when applying
    // it, never from the captured `b`. If the caller applies queued edits in turn to its latest
    // value, two edits made before a recomposition both survive. Copying from `b` would let the
    // second one erase the first.
    VSection("Procès-verbal") {
        VChamp(value = b.pvDesignationTravaux, onValueChange = { v -> onModifier { it.copy(pvDesignationTravaux = v) } },
            modifier = Modifier.fillMaxWidth(), lignes = 6, label = "Désignation des travaux")
        Spacer(Modifier.height(16.dp))
        // The question text has weight(1f), so it takes whatever width the toggle and the 190dp
        // trailing spacer leave. Long text wraps instead of pushing the toggle out of the row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Des aléas ont-ils été rencontrés au cours de l'intervention (si oui, lesquels) :",
                modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
            VInterrupteur(b.aleas, { v -> onModifier { it.copy(aleas = v) } })
            Spacer(Modifier.width(190.dp))
        }
        Spacer(Modifier.height(8.dp))
        // Top alignment keeps the reception choices level with the top of the tall free-text
        // field, rather than centred beside it.
        Row(verticalAlignment = Alignment.Top) {
            VChamp(
                value = b.descriptionAleas,
                onValueChange = { v -> onModifier { it.copy(descriptionAleas = v) } },
                modifier = Modifier.weight(1f), lignes = 8, label = "Aléas rencontrés",
            )
            Spacer(Modifier.width(14.dp))
            // Sélection unique par cases à cocher (l'une désactive les deux autres).
            Column(modifier = Modifier.width(170.dp)) {
                TitreBloc("Réception des travaux", modifier = Modifier.padding(bottom = 10.dp))
                // Each case's selected state comes from the single reception field, so at most one
                // case shows ticked. If reception holds none of the three values, none is ticked.
                // The click argument is ignored and the value is always assigned, so clicking an
                // already ticked case leaves it ticked instead of clearing it.
                VCase(
                    selected = b.reception == ReceptionTravaux.SANS_RESERVE,
                    onClick = { _ -> onModifier { it.copy(reception = ReceptionTravaux.SANS_RESERVE) } },
                    label = "Sans réserve",
                )
                Spacer(Modifier.height(10.dp))
                VCase(
                    selected = b.reception == ReceptionTravaux.AVEC_RESERVES,
                    onClick = { _ -> onModifier { it.copy(reception = ReceptionTravaux.AVEC_RESERVES) } },
                    label = "Avec réserve(s)",
                )
                Spacer(Modifier.height(10.dp))
                // This is the only option drawn in VColors.Rouge.
                VCase(
                    selected = b.reception == ReceptionTravaux.REFUSEE,
                    onClick = { _ -> onModifier { it.copy(reception = ReceptionTravaux.REFUSEE) } },
                    label = "Refusée", color = VColors.Rouge,
                )
            }
        }
        Spacer(Modifier.height(18.dp))
        TitreBloc("Si réserves / recommandations NORDEAU SERVICES", modifier = Modifier.padding(bottom = 8.dp))
        // LigneTexte receives a label, the current text and a trailing setter. Each of these three
        // lines writes to its own field.
        LigneTexte("Nature des réserves", b.natureReserves) { v -> onModifier { it.copy(natureReserves = v) } }
        LigneTexte("Définitions des recommandations", b.recommandations) { v -> onModifier { it.copy(recommandations = v) } }
        LigneTexte("Délais de mise en œuvre", b.delaisMiseEnOeuvre) { v -> onModifier { it.copy(delaisMiseEnOeuvre = v) } }
        Spacer(Modifier.height(12.dp))
        // The three labels below share a fixed 260dp width, so the toggles in these rows start at
        // the same horizontal position.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Réinjection(s) possible :", modifier = Modifier.width(260.dp), fontWeight = FontWeight.Bold)
            VInterrupteur(b.reinjectionPossible, { v -> onModifier { it.copy(reinjectionPossible = v) } })
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Durée de vie du dispositif :", modifier = Modifier.width(260.dp), fontWeight = FontWeight.Bold)
            VInterrupteur(b.dureeVieDispositif, { v -> onModifier { it.copy(dureeVieDispositif = v) } })
            Spacer(Modifier.width(16.dp))
            // The details field is always shown and editable, whatever the toggle says. The toggle
            // and the text are stored in separate fields.
            VChamp(value = b.dureeVieDispositifDetails, onValueChange = { v -> onModifier { it.copy(dureeVieDispositifDetails = v) } },
                modifier = Modifier.weight(1f), label = "Précisions")
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Garantie d'étanchéité :", modifier = Modifier.width(260.dp), fontWeight = FontWeight.Bold)
            VInterrupteur(b.garantieEtancheite, { v -> onModifier { it.copy(garantieEtancheite = v) } })
            Spacer(Modifier.width(16.dp))
            VChamp(value = b.garantieEtancheiteDuree, onValueChange = { v -> onModifier { it.copy(garantieEtancheiteDuree = v) } },
                modifier = Modifier.weight(1f), label = "Durée")
        }
        Spacer(Modifier.height(16.dp))
        // DocumentsTransmisBloc reports edits as functions on DocumentsTransmis. Each one is
        // applied to it.documentsTransmis, the nested value of the bilan being updated, not to
        // b.documentsTransmis, and the result is copied back. Nested edits therefore follow the
        // same latest-state rule as top-level ones.
        DocumentsTransmisBloc(b.documentsTransmis) { maj: (DocumentsTransmis) -> DocumentsTransmis ->
            onModifier { it.copy(documentsTransmis = maj(it.documentsTransmis)) }
        }
        Spacer(Modifier.height(12.dp))
        // Like every field here, each keystroke emits one copy transformation, here for
        // observations.
        VChamp(value = b.observations, onValueChange = { v -> onModifier { it.copy(observations = v) } },
            modifier = Modifier.fillMaxWidth(), lignes = 3, label = "Observations")
    }
}
