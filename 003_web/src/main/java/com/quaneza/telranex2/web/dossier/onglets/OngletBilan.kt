/*
 * Renders the report tab of a case file. While the reports are loading, or after a load error, it
 * shows only a spinner or an error with a retry button; once loaded it shows a fixed-width list of
 * reports beside an edit form for the selected one. Selection is keyed by numeroReinjection, not
 * by list position. The form never mutates its BilanIntervention: every edit goes up through
 * onModifier as a function from the current report to an updated copy, so the caller owns the
 * state and applies each change to its latest value.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaneza.telranex2.model.BilanIntervention
import com.quaneza.telranex2.presentation.Chargement
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.components.isoVersFr
import com.quaneza.telranex2.web.theme.VColors

@Composable
fun OngletBilan(
    chargement: Chargement,
    onRecharger: () -> Unit,
    bilans: List<BilanIntervention>,
    selection: Int,
    onSelection: (Int) -> Unit,
    onModifier: ((BilanIntervention) -> BilanIntervention) -> Unit,
    onSupprimer: () -> Unit,
    onCopieDevis: () -> Unit,
) {
    // The early returns keep the list and form out of composition until chargement is Charge, and
    // NonCharge and EnCours share the same spinner.
    when (chargement) {
        Chargement.NonCharge, Chargement.EnCours -> {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = VColors.vert)
                Spacer(Modifier.height(12.dp))
                Text("Chargement des bilans…", color = VColors.encreDouce)
            }
            return
        }
        is Chargement.Erreur -> {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Les bilans n'ont pas pu être chargés : ${chargement.message}", color = VColors.rougeVif)
                Spacer(Modifier.height(12.dp))
                // Retry only calls onRecharger; this tab never changes chargement itself.
                VBouton("Réessayer", onRecharger)
            }
            return
        }
        Chargement.Charge -> Unit
    }

    Row(Modifier.fillMaxSize()) {
        Column(Modifier.width(280.dp).fillMaxHeight().padding(8.dp)) {
            // A card is highlighted when its numeroReinjection equals selection, and clicking
            // passes that number, not the index, to onSelection, so two reports with the same
            // number would both appear selected.
            bilans.forEach { b ->
                val sel = b.numeroReinjection == selection
                Column(
                    Modifier.fillMaxWidth().padding(bottom = 8.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (sel) VColors.vert.copy(alpha = 0.08f) else VColors.panneau)
                        .border(if (sel) 2.dp else 1.dp, if (sel) VColors.vert else VColors.bordure, RoundedCornerShape(12.dp))
                        .clickable { onSelection(b.numeroReinjection) }
                        .padding(12.dp)
                ) {
                    Row {
                        Text("Réinjection N°", color = VColors.rouge, fontWeight = FontWeight.Bold)
                        Text("  ${b.numeroReinjection}", color = VColors.rouge, fontWeight = FontWeight.Bold)
                        Text("    Le ${isoVersFr(b.date)}")
                    }
                    Spacer(Modifier.height(10.dp))
                    Row {
                        Text("Demandeur", modifier = Modifier.width(90.dp))
                        Text(b.demandeur)
                    }
                }
            }
            // The weighted spacer takes the leftover height so the delete button sits at the
            // bottom of the column.
            Spacer(Modifier.weight(1f))
            // Deletion acts on whatever the caller holds as selected; the button is disabled only
            // when the list is empty.
            VBouton("Supprimer bilan select", onSupprimer, Modifier.fillMaxWidth(), Icons.Outlined.Delete, VColors.rougeClair, enabled = bilans.isNotEmpty())
        }
        // If selection matches no report, for example with an empty list or a number that is no
        // longer present, the placeholder text is shown instead of the form.
        val b = bilans.firstOrNull { it.numeroReinjection == selection }
        if (b == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Aucun bilan pour ce dossier.") }
        } else {
            // weight(1f) lets the form take the width left after the 280 dp list.
            FormulaireBilan(b, onModifier, onCopieDevis, Modifier.weight(1f))
        }
    }
}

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
