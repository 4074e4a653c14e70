/*
 * Renders one intervention report as a single vertically scrolling Compose form. Every input reads
 * its value from the immutable BilanIntervention and, on change, hands onModifier a function that
 * copies the report with one property replaced; applying that function is left to the caller. The
 * form keeps no state of its own apart from the scroll position, so it only shows a change once
 * the caller supplies the updated report. The sub-blocks below get the same report and callback,
 * and onCopieDevis only reaches ProcesVerbal.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaneza.telranex2.model.BilanIntervention
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.components.VBoutonIcone
import com.quaneza.telranex2.web.components.VChamp
import com.quaneza.telranex2.web.components.VChampDecimal
import com.quaneza.telranex2.web.components.VChampEntier
import com.quaneza.telranex2.web.components.VInterrupteur
import com.quaneza.telranex2.web.theme.VColors

// Formulaire d'un bilan : procédures, tiges, injection, renforts, procès-verbal et signatures.
@Composable
private fun FormulaireBilan(
    b: BilanIntervention,
    onModifier: ((BilanIntervention) -> BilanIntervention) -> Unit,
    onCopieDevis: () -> Unit,
    modifier: Modifier,
) = Column(
    modifier
        .fillMaxHeight()
        .verticalScroll(rememberScrollState())
        .padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
) {
    // Le détail du bilan n'a pas pu être lu : on le signale.
    if (!b.detailCharge) {
        // The warning appears only when detailCharge is false. The fields below are still drawn,
        // with whatever values the report holds.
        Text(
            "Le détail de ce bilan n'a pas pu être lu sur portail-client.example : seuls le n°, la date et " +
                "le demandeur sont affichés.",
            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(VColors.orange.copy(alpha = 0.12f)).padding(10.dp),
            color = VColors.encre, fontSize = 13.sp,
        )
    }
    // 1re ligne : Procédures + signé + numéro de réinjection.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The field is read-only. Its weight of 1 lets it take the width left over by the
        // fixed-size items on this row.
        VChamp(b.procedures, { v -> onModifier { it.copy(procedures = v) } },
            Modifier.weight(1f), lectureSeule = true, etiquette = "Procédure(s) utilisée(s) – Réf.")
        Spacer(Modifier.width(6.dp))
        // Bouton sans action pour l'instant.
        VBoutonIcone(Icons.Filled.Menu, onClick = {}, tooltip = "Choisir les procédures",
            modifier = Modifier.padding(top = 8.dp))
        Spacer(Modifier.width(40.dp))
        Text("Bilan signé par le client", fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(end = 12.dp))
        // Each control passes a transform rather than a finished copy of b. This lets the caller
        // apply the change to the report it holds at that moment instead of to the b captured
        // here.
        VInterrupteur(b.signe, { v -> onModifier { it.copy(signe = v) } })
        Spacer(Modifier.width(40.dp))
        Text("Réinjection N°", color = VColors.rouge, fontWeight = FontWeight.Bold)
        // The reinjection number is plain text with no update path. The leading spaces only
        // separate it visually from its label.
        Text("    ${b.numeroReinjection}", color = VColors.rouge, fontWeight = FontWeight.Bold)
    }
    // 2e ligne : tiges.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Tiges changées", Modifier.padding(end = 16.dp))
        VInterrupteur(b.tigesChangees, { v -> onModifier { it.copy(tigesChangees = v) } })
        Spacer(Modifier.width(24.dp))
        // The quantity, diameter, steel grade and torque fields stay editable whatever the
        // tigesChangees switch says. Nothing here ties them to it.
        VChampEntier(b.quantiteTiges, { v -> onModifier { it.copy(quantiteTiges = v) } },
            Modifier.width(90.dp), etiquette = "Quantité")
        Spacer(Modifier.width(12.dp))
        // decimales = 0 makes the diameter entry a whole number, even though it goes through the
        // decimal field. The torque field below does the same.
        VChampDecimal(b.diametreTiges, { v -> onModifier { it.copy(diametreTiges = v) } },
            Modifier.width(90.dp), decimales = 0, etiquette = "Ø")
        Spacer(Modifier.width(12.dp))
        VChamp(b.qualiteAcier, { v -> onModifier { it.copy(qualiteAcier = v) } },
            Modifier.width(170.dp), etiquette = "Qualité acier")
        Spacer(Modifier.width(12.dp))
        VChampDecimal(b.coupleNm, { v -> onModifier { it.copy(coupleNm = v) } },
            Modifier.width(110.dp), decimales = 0, etiquette = "Couple (N.m)")
    }
    // « Analyse corrective » : bouton sans action pour l'instant.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
        VBouton("Analyse corrective", {}, icone = Icons.Outlined.VerifiedUser,
            fond = VColors.rougeClair, texte = VColors.encreDouce)
    }
    // Zone « Injection ».
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Weights of 1 and 1.35 split the row after the 8 dp gap. The right column gets 1.35 /
        // 2.35, about 57 percent of the remaining width.
        Injection(b, onModifier, Modifier.weight(1f))
        // Volume de pâte + Renforts empilés, côte à côte avec l'injection.
        Column(Modifier.weight(1.35f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            VolumePate(b, onModifier)
            // RenfortsBloc sees only the list and returns a list-to-list function. That function
            // is applied to it.renforts of the report being updated, not to the b.renforts
            // captured at render time.
            RenfortsBloc(b.renforts) { maj -> onModifier { it.copy(renforts = maj(it.renforts)) } }
        }
    }
    // Procès-verbal puis signatures.
    ProcesVerbal(b, onModifier, onCopieDevis)
    // Signatures gets only the report, with no callback, so it cannot write anything back through
    // this form.
    Signatures(b)
}
