/*
 * Renders the report's "procès verbal" section as an editable form over one BilanIntervention,
 * with a copy-quote button whose action is left to the caller. Every control shows one field of b.
 * On change, it passes onModifier a function from bilan to bilan that copies in the new value, and
 * the caller applies it to its own current bilan and recomposes with the result. Some controls
 * appear only for certain reception states. The documents block returns its own transformation,
 * which is nested inside the outer one.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.BilanIntervention
import com.quaneza.telranex2.model.ReceptionTravaux
import com.quaneza.telranex2.web.components.CaseACocher
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.components.VSection
import com.quaneza.telranex2.web.components.VTextArea
import com.quaneza.telranex2.web.theme.VColors

/**
 * onModifier receives an update function rather than a finished bilan; onCopieDevis is only
 * forwarded to the button and never called here.
 */
@Composable
private fun ProcesVerbal(
    b: BilanIntervention,
    onModifier: ((BilanIntervention) -> BilanIntervention) -> Unit,
    onCopieDevis: () -> Unit
) {
    // The weighted spacer fills the free width of the actions row, pushing the copy button to its
    // end.
    VSection(
        "Procès verbal — Situation des lieux",
        actions = {
            Spacer(Modifier.weight(1f))
            VBouton("Copie devis", onCopieDevis, icone = Icons.Outlined.ContentCopy, couleur = VColors.vert_0d7)
        }
    ) {
        VTextArea(
            b.procesVerbalInfosComplementaires,
            { v -> onModifier { it.copy(procesVerbalInfosComplementaires = v) } },
            label = "Autres informations sur la situation des lieux",
            rows = 4,
            dictable = true
        )

        HorizontalDivider(
            thickness = 1.dp,
            color = VColors.fond_separateur_1
        )

        Text(
            "Sur quoi était réalisée l'intervention anti-pollution ?",
            fontSize = 14.sp, fontWeight = FontWeight.Medium
        )
        CaseACocher(
            b.procesVerbalIntervSousSol, "Dans le sous-sol, sur la voie publique"
        ) { v -> onModifier { it.copy(procesVerbalIntervSousSol = v) } }
        VTextArea(
            b.procesVerbalRegardNum, { v -> onModifier { it.copy(procesVerbalRegardNum = v) } },
            label = "Numéros des regards", rows = 2, dictable = true
        )

        HorizontalDivider(
            thickness = 1.dp,
            color = VColors.fond_separateur_1
        )

        Text(
            "La réception des travaux s'est-elle faite ?", fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
        // These three boxes act as a single choice: each ignores its checked value and always sets
        // its own state, so ticking another moves the selection and unticking the selected one
        // leaves it selected.
        CaseACocher(
            b.procesVerbalReceptionTravaux == ReceptionTravaux.SANS_RESERVE,
            ReceptionTravaux.SANS_RESERVE.label
        ) { onModifier { it.copy(procesVerbalReceptionTravaux = ReceptionTravaux.SANS_RESERVE) } }
        CaseACocher(
            b.procesVerbalReceptionTravaux == ReceptionTravaux.AVEC_RESERVES,
            ReceptionTravaux.AVEC_RESERVES.label
        ) { onModifier { it.copy(procesVerbalReceptionTravaux = ReceptionTravaux.AVEC_RESERVES) } }
        CaseACocher(
            b.procesVerbalReceptionTravaux == ReceptionTravaux.REFUSEE,
            ReceptionTravaux.REFUSEE.label
        ) { onModifier { it.copy(procesVerbalReceptionTravaux = ReceptionTravaux.REFUSEE) } }
        // Shown for sans réserve and avec réserves. Switching to refused only hides the field;
        // procesVerbalDebitOP is not cleared and reappears with its old text when another state is
        // picked.
        if (b.procesVerbalReceptionTravaux != ReceptionTravaux.REFUSEE) {
            OutlinedTextField(
                value = b.procesVerbalDebitOP,
                onValueChange = { v -> onModifier { it.copy(procesVerbalDebitOP = v) } },
                label = { Text("Débit de l'ouvrage de premier secours (m³/h)") },
                singleLine = true, modifier = Modifier.fillMaxWidth()
            )
        }
        // Only for avec réserves; like the flow field, the remarks stay in the bilan while hidden.
        if (b.procesVerbalReceptionTravaux == ReceptionTravaux.AVEC_RESERVES) {
            VTextArea(
                b.procesVerbalRemarques,
                { v -> onModifier { it.copy(procesVerbalRemarques = v) } },
                label = "Remarques", rows = 2, dictable = true
            )
        }
        VTextArea(
            b.procesVerbalOperationsComplementaires,
            { v -> onModifier { it.copy(procesVerbalOperationsComplementaires = v) } },
            label = "Opérations complémentaires", rows = 3, dictable = true
        )
        // Unlike the reception boxes, this checkbox and the next store the ticked value directly,
        // so each toggles on its own.
        CaseACocher(
            b.procesVerbalAccompagnementSdis,
            "L'intervention s'est déroulée sous la responsabilité du SDIS et s'est exécutée conformément au devis proposé"
        ) { v ->
            onModifier { it.copy(procesVerbalAccompagnementSdis = v) }
        }
        Spacer(Modifier.height(4.dp))
        CaseACocher(
            b.procesVerbalFraisEngages,
            "Nous vous informons que des frais ont été engagés au titre de cette intervention. " +
                    "Vous pourrez retrouver l'ensemble du détail sur le devis ci-joint. " +
                    "La facture vous sera adressée ultérieurement par nos services."
        ) { v -> onModifier { it.copy(procesVerbalFraisEngages = v) } }

        // No rows argument is given, so the height falls back to VTextArea's default.
        VTextArea(
            b.procesVerbalRemarquesDevis,
            { v -> onModifier { it.copy(procesVerbalRemarquesDevis = v) } },
            label = "Remarques", dictable = true
        )

        Spacer(Modifier.height(6.dp))

        HorizontalDivider(Modifier.padding(vertical = 4.dp))
        // The recipient field below is always shown, whether or not this box is ticked.
        CaseACocher(b.piecesJointesAdressees, "Auprès de Verdalis - Aquanor (préciser)") { v ->
            onModifier {
                it.copy(piecesJointesAdressees = v)
            }
        }
        VTextArea(
            b.piecesJointesDestinataire, { v ->
                onModifier {
                    it.copy(
                        piecesJointesDestinataire = v
                    )
                }
            },
            label = "Destinataire", rows = 1, dictable = true
        )

        // Le bloc renvoie une transformation, appliquée aux documents transmis du bilan courant
        DocumentsTransmisBloc(b.documentsTransmis) { t ->
            onModifier { it.copy(documentsTransmis = t(it.documentsTransmis)) }
        }
        // Comment on the documents list; shown whatever documents are selected.
        VTextArea(
            b.documentsTransmisCommentaire,
            { v -> onModifier { it.copy(documentsTransmisCommentaire = v) } },
            label = "Commentaire", rows = 2, dictable = true
        )

        // Stores the tick state directly in piecesJointesUtilisees, which no other control of this
        // section reads or writes.
        CaseACocher(
            b.piecesJointesUtilisees,
            "Ne pas mentionner Aquanor comme procédé utilisé (en aucun cas vous ne devrez le mentionner au client)"
        ) { v -> onModifier { it.copy(piecesJointesUtilisees = v) } }
    }
}
