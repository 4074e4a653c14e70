/*
 * Renders a read-only preview of a saved quote next to the current one, for a screen that lists
 * saved versions. The comparison with the current quote is computed once at the top and drives
 * both the status line's wording and its colour. A fixed header holds the title, the optional
 * subtitle, the status line and the optional action button. Below it, a scrolling body shows only
 * the non-empty sections, followed by the pricing block, which is always present.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.model.changementsDevis
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.components.isoVersFr
import com.quaneza.telranex2.web.theme.Pro

/**
 * Aperçu d'un devis sauvegardé : identification, sections et chiffrage en lecture
 * seule, avec les différences par rapport à [actuel]. Le bouton d'action n'est
 * affiché que si [afficherBouton] vaut true.
 */
@Composable
fun ApercuDevis(
    titre: String,
    d: Devis,
    actuel: Devis,
    modifier: Modifier,
    bouton: String,
    afficherBouton: Boolean,
    onAction: () -> Unit,
    sousTitre: String? = null,
) {
    // changementsDevis yields a list of change labels; with two entries A and B the status line
    // reads "Différences avec la version en cours : A · B", and with none it shows the "Identique"
    // message in the strong green.
    val depuis = changementsDevis(d, actuel)
    Column(modifier = modifier.padding(18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(titre, color = Pro.texte, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                if (sousTitre != null) Text(sousTitre, color = Pro.discret, fontSize = 12.5.sp)
                Text(
                    text =
                        if (depuis.isEmpty()) "Identique à la version en cours."
                        else "Différences avec la version en cours : ${depuis.joinToString(" · ")}",
                    color = if (depuis.isEmpty()) Pro.vert.fort else Pro.texte2,
                    fontSize = 12.5.sp,
                )
            }
            Spacer(Modifier.width(12.dp))
            if (afficherBouton) {
                VBouton(bouton, icone = Icons.Outlined.Restore, couleur = Pro.primaire, onClick = onAction)
            }
        }
        Spacer(Modifier.height(14.dp))
        // fillMaxSize with verticalScroll lets the body scroll while the header row above stays
        // fixed.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Blank fields are filtered out, so the block lists only filled fields; a date that
            // isoVersFr cannot convert (null) becomes empty and is dropped too.
            val infos = listOf(
                "Date" to (if (d.date.isNotBlank()) isoVersFr(d.date) else ""),
                "Dossier" to d.numeroDossier,
                "N° OT" to d.numeroOt,
                "Site" to d.site,
                "Demandeur" to d.demandeur,
                "Unité" to d.unite,
                "Appareil" to d.appareil,
                "Délais" to d.delais,
            ).filter { it.second.isNotBlank() }
            // When every field is blank, the whole Intervention block is omitted rather than shown
            // empty.
            if (infos.isNotEmpty()) {
                Bloc("Intervention") { ApercuDevisInfos(infos) }
            }
            // The three list sections keep this fixed order, and each is shown only if its list
            // has at least one entry.
            listOf("Types de fuites" to d.typesFuites, "Types de pièces" to d.typesPieces, "Charges client" to d.chargesClient)
                .filter { it.second.isNotEmpty() }
                .forEach { (t, textes) -> Bloc(t) { ApercuDevisTextes(textes) } }
            // The plural "s" is added only above one: 0 gives "0 ligne", 1 gives "1 ligne", 3
            // gives "3 lignes"; this block is shown even when there are no lines.
            Bloc("Chiffrage (${d.lignes.size} ligne${if (d.lignes.size > 1) "s" else ""})") {
                Column {
                    apercuDevisContenu(d)
                }
            }
        }
    }
}
