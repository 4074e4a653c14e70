/*
 * Private composables draw pieces of a record dialog: the amount block of its header, the close
 * icon, and the content of a dropdown field and its options. The header pieces take their accent
 * colour from the Pro.Ton passed in, and the rest use fixed Pro colours.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.FicheOlympe
import com.quaneza.telranex2.web.components.formatDecimal
import com.quaneza.telranex2.web.theme.Pro

// Bloc montant de l'en-tête : libellé, montant HT et pastille d'état, alignés selon `align`.
@Composable
private fun MontantBloc(d: FicheOlympe, ton: Pro.Ton, compact: Boolean, align: Alignment.Horizontal) {
    // Items are stacked with a fixed 4 dp gap, and `align` lets the caller place the block left or
    // right.
    Column(
        horizontalAlignment = align,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("Montant HT", color = Pro.discret, fontSize = 11.sp)
        // The amount is formatted to two decimals with a euro sign, shrinks from 26 to 22 sp when
        // compact is true, and stays on one line.
        Text(
            formatDecimal(d.montantHT, 2) + " €",
            color = ton.fort,
            fontSize = if (compact) 22.sp else 26.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = (-0.5).sp,
            maxLines = 1,
        )
        PastilleEtat(d.etat)
    }
}

// Icône du bouton de fermeture de l'en-tête.
@Composable
private fun FermerIc(ton: Pro.Ton) {
    // The "Fermer" description is what screen readers announce for the button.
    Icon(Icons.Outlined.Close, contentDescription = "Fermer", tint = ton.fort)
}

// Contenu du champ liste : valeur sélectionnée suivie de la flèche déroulante.
@Composable
private fun BoxScope.FieldSelect(valeur: String) {
    // Being a BoxScope extension, this can only be called inside a Box.
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text the room the arrow leaves, and long values end in an ellipsis.
        Text(valeur, color = Pro.texte, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A null description marks the arrow as decorative for accessibility.
        Icon(Icons.Filled.ArrowDropDown, contentDescription = null, tint = Pro.discret)
    }
}

/**
 * Draws an option as plain text with default styling.
 */
@Composable
private fun SelectOption(texte: String) {
    Text(texte)
}
