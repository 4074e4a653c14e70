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
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import com.quaneza.telranex2.presentation.Chargement
import com.quaneza.telranex2.web.components.isoVersFr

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

// Moved from OngletBilan.kt (h7): the other copy of FormulaireBilan, over fields no model of this program has.
/**
 * Every field writes through onModifier with a lambda that copies the report it receives, so each
 * edit builds on the caller's current value rather than on the b captured when this was composed.
 */
@Composable
private fun FormulaireBilan(
    b: BilanIntervention,
    onModifier: ((BilanIntervention) -> BilanIntervention) -> Unit,
    onCopieDevis: () -> Unit,
    modifier: Modifier,
) {
    // Colonne scrollée pour lire/éditer recherche + chiffrage (mobile)
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        VSection("Recherche de cause")
        // An empty date from the picker keeps the previous date, so the date can be changed but
        // never cleared.
        VChampDateJour(
            label = "Date",
            dateIso = b.date,
            onDateChange = { d -> onModifier { it.copy(date = d.ifEmpty { it.date }) } },
        )
        VChampTexte(
            label = "Demandeur",
            value = b.demandeur,
            onValueChange = { v -> onModifier { it.copy(demandeur = v) } },
        )
        VChampTexte(
            label = "Lieu / objet",
            value = b.objet,
            onValueChange = { v -> onModifier { it.copy(objet = v) } },
        )
        // The empty first option lets the vehicle type stay unset.
        VChampSelect(
            label = "Type de véhicule",
            valeur = b.typeVehicule,
            options = listOf("", "Vul", "Vul cam", "Ch. lég.", "Ch. lourd"),
            onChange = { v -> onModifier { it.copy(typeVehicule = v) } },
        )
        // The brand is stored upper-cased whatever is typed, so "renault" is saved as "RENAULT".
        VChampTexte(
            label = "Marque", value = b.marque,
            onValueChange = { v -> onModifier { it.copy(marque = v.uppercase()) } },
            majuscules = true,
        )

        Spacer(Modifier.height(14.dp))
        VSection("Recherches")
        // These labels act as keys: recherches and copyRecherche match on exactly the same
        // strings, so renaming one here without changing them would show RAS and drop every change
        // for that row.
        listOf("Alim", "Allumage 1er", "Allumage 2er").forEach { nom ->
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(nom, modifier = Modifier.width(120.dp))
                VEtatDefautRadios(
                    valeur = b.recherches(nom),
                    onChange = { v -> onModifier { it.copyRecherche(nom, v) } },
                )
            }
        }
        VChampLong(
            "Note recherche de cause (panne)", b.noteRecherche, 5,
            onValueChange = { v -> onModifier { it.copy(noteRecherche = v) } },
        )

        Spacer(Modifier.height(14.dp))
        VDivider()
        VSection("Chiffrage")
        androidx.compose.foundation.rememberScrollState().let { _ ->
            androidx.compose.foundation.lazy.LazyColumn(
                modifier = Modifier.fillMaxWidth(),
            ) {}
        }
        // Simplification : on rend les lignes en colonne (pas de virtualisation,
        // acceptable pour quelques dizaines de lignes).
        Column {
            // Each row's callbacks capture its index idx, and the edit replaces or the delete
            // removes the entry at that position in the current list; deleting row 1 of [A, B, C]
            // leaves [A, C].
            b.chiffrage.forEachIndexed { idx, l ->
                VChiffrageLigneEditeur(
                    ligne = l,
                    index = idx,
                    onMajuscules = true,
                    onChange = { nouvelle ->
                        onModifier { curr ->
                            val listeMaj = curr.chiffrage.toMutableList()
                            listeMaj[idx] = nouvelle
                            curr.copy(chiffrage = listeMaj)
                        }
                    },
                    onSuppr = {
                        onModifier { curr ->
                            val listeMaj = curr.chiffrage.toMutableList()
                            listeMaj.removeAt(idx)
                            curr.copy(chiffrage = listeMaj)
                        }
                    },
                )
            }
        }
        // A new line is appended at the end with the LigneChiffrage defaults.
        VBouton(
            "+ Ligne chiffrage",
            onClick = { onModifier { it.copy(chiffrage = it.chiffrage + LigneChiffrage()) } },
            icone = Icons.Outlined.Add,
        )
        Spacer(Modifier.height(14.dp))
        VChampLong(
            "Note avant chiffrage",
            b.noteAvantChiffrage,
            4,
            onValueChange = { v -> onModifier { it.copy(noteAvantChiffrage = v) } },
        )

        Spacer(Modifier.height(14.dp))
        VBouton(
            "Copie vers nouveau devis",
            onClick = onCopieDevis,
            icone = Icons.Outlined.ContentCopy,
            modifier = Modifier.fillMaxWidth(),
        )
        // The confirmation appears only once copieDevisVersNum holds a non-empty quote number.
        if (b.copieDevisVersNum.isNotEmpty()) {
            Text("Copié vers le devis N°${b.copieDevisVersNum}",
                color = VColors.vertSapin, modifier = Modifier.padding(top = 6.dp))
        }
        Spacer(Modifier.height(60.dp))
    }
}

// État de recherche correspondant au libellé de ligne
private fun BilanIntervention.recherches(nom: String): EtatDefaut = when (nom) {
    "Alim" -> recherchePanneAlim
    "Allumage 1er" -> recherchePanneAlim1
    "Allumage 2er" -> recherchePanneAlim2
    else -> EtatDefaut.Ras
}

/**
 * Unknown labels return the report unchanged, mirroring recherches, which reads them as Ras.
 */
private fun BilanIntervention.copyRecherche(nom: String, v: EtatDefaut): BilanIntervention = when (nom) {
    "Alim" -> copy(recherchePanneAlim = v)
    "Allumage 1er" -> copy(recherchePanneAlim1 = v)
    "Allumage 2er" -> copy(recherchePanneAlim2 = v)
    else -> this
}

/**
 * The when has no else branch, so any new EtatDefaut value must be given a label here before this
 * compiles.
 */
private fun etatDefautFr(e: EtatDefaut): String = when (e) {
    EtatDefaut.Ras -> "RAS"
    EtatDefaut.AFaire -> "À faire"
    EtatDefaut.Fait -> "Fait"
}

/**
 * Accepts a French decimal comma by swapping it for a dot, so "12,5" gives 12.5. Empty text, or
 * text that is still not a number after the swap, gives null.
 */
private fun parseDecimal(s: String): Double? {
    val n = s.replace(',', '.').toDoubleOrNull()
    return n
}
