/*
 * Renders the body of an Olympe record dialog whose layout depends on the measured width of the
 * enclosing box: a fixed header, three section cards whose fields come from caller-supplied
 * composable lambdas, and an action bar. The record being edited is read from dState, which is
 * shared with the caller. The open-order and validate buttons pass along whatever dState holds
 * when they are clicked. The metadata line, the order button's visibility and the badge all read
 * the unchanged `initial` record. Closing and validating only invoke callbacks, so dismissing and
 * saving are left to the caller.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Handyman
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.FicheOlympe
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.theme.Pro

/**
 * Contenu de la fiche : en-tête, cartes Client / Intervention / Commande, puis la barre
 * d'actions. En lecture seule, « Annuler » devient « Fermer » et « Valider » disparaît.
 */
@Composable
private fun BoxWithConstraintsScope.ContenuFicheOlympe(
    onFermer: () -> Unit,
    dState: MutableState<FicheOlympe>,
    client: @Composable (duo: Boolean) -> Unit,
    intervention: @Composable (duo: Boolean) -> Unit,
    commande: @Composable (duo: Boolean) -> Unit,
    lectureSeule: Boolean,
    onValider: (FicheOlympe) -> Unit,
    initial: FicheOlympe,
    onOuvrirCommande: (FicheOlympe) -> Unit
) {
    // Fenêtre très large (≥ 860 dp) → les 3 sections côte à côte ;
    // sinon → les 3 cartes empilées, avec 2 colonnes dans le corps si la place le permet.
    val paysage = maxWidth >= 860.dp
    // Below 600 dp the header switches to its compact form, and padding and spacing shrink from
    // 28/20 dp to 14/14 dp.
    val compact = maxWidth < 600.dp
    // Only affects the stacked layout. At 700 dp paysage is false and duo is true, so every card
    // may use two columns. At 540 dp the layout is both compact and duo. At 500 dp each card gets
    // a single column.
    val duo = maxWidth >= 520.dp

    // Delegation re-reads dState.value on every access. The click lambdas below therefore see the
    // value current at click time, not the value from the last composition.
    val fiche by dState
    Column(Modifier.fillMaxWidth()) {
        // The header sits outside the scrolling column, so it stays visible while the cards
        // scroll.
        EnteteFiche(fiche, compact = compact, onFermer = onFermer)
        // With fill = false the scroll area takes at most the height left under the header and can
        // be shorter than that. Placing padding after verticalScroll makes the padding scroll
        // along with the content.
        Column(
            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(if (compact) 14.dp else 28.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 14.dp else 20.dp)
        ) {
            // List order is display order. Each entry pairs a title, icon and tone with the
            // caller's card content.
            val cartes = listOf(
                Triple("Client", Icons.Outlined.Person, tonClient) to client,
                Triple("Intervention", Icons.Outlined.Handyman, tonIntervention) to intervention,
                Triple("Commande & facturation", Icons.Outlined.Receipt, tonCommande) to commande
            )
            if (paysage) {
                // Measuring the row at its maximum intrinsic height, combined with fillMaxHeight
                // on each card, makes all three cards as tall as the tallest one.
                Row(
                    Modifier.height(IntrinsicSize.Max),
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    cartes.forEach { (t, champs) ->
                        CarteSection(t.first, t.second, t.third, Modifier.weight(1f).fillMaxHeight()) {
                            // Each card gets only a third of the row, so its fields are always
                            // laid out in one column here.
                            champs(false)
                        }
                    }
                }
            } else {
                cartes.forEach { (t, champs) ->
                    CarteSection(t.first, t.second, t.third, Modifier.fillMaxWidth()) { champs(duo) }
                }
            }

            // Actions + métadonnées (qui/quand modifié).
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Taking the remaining width pins the close and validate buttons to the right
                // edge.
                Row(
                    Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Bouton "Ouvrir la commande" à gauche, absent si pas de commande liée.
                    if (initial.numCommande.isNotBlank()) {
                        // Visibility depends on the initial order number, but the callback
                        // receives the current edited record.
                        VBouton("Ouvrir la commande", { onOuvrirCommande(fiche) }, icone = Icons.Outlined.PictureAsPdf, fond = Pro.rouge.fort)
                        Spacer(Modifier.width(12.dp))
                    }
                    if (initial.modifiePar.isNotBlank() || initial.modifieLe.isNotBlank()) {
                        Icon(Icons.Outlined.EditNote, null, Modifier.size(18.dp), tint = Pro.discret)
                        Spacer(Modifier.width(6.dp))
                        // If only modifieLe is set, a dash replaces the author. If only modifiePar
                        // is set, the " le …" suffix is dropped. Two lines at most, then ellipsis.
                        Text(
                            "Modifié par ${initial.modifiePar.ifBlank { "—" }}" +
                                if (initial.modifieLe.isNotBlank()) " le ${initial.modifieLe}" else "",
                            color = Pro.discret,
                            fontSize = 12.sp,
                            fontStyle = FontStyle.Italic,
                            maxLines = 2,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                        )
                    }

                    // Badge "Pointé" quand la fiche d'origine est pointée.
                    if (initial.pointe == true) {
                        // Only an exact true value of pointe shows the badge.
                        Spacer(Modifier.width(10.dp))
                        Row(
                            Modifier.clip(CircleShape).background(Pro.vert.doux).padding(horizontal = 8.dp, vertical = 3.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Outlined.Verified, null, Modifier.size(14.dp), tint = Pro.vert.fort)
                            Text(" Pointé", color = Pro.vert.fort, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                // The same onFermer callback serves both labels. Only the label changes with
                // lectureSeule.
                VBouton(if (lectureSeule) "Fermer" else "Annuler", onFermer, fond = Pro.discret)
                if (!lectureSeule) {
                    // Hidden in read-only mode, so onValider is never called there.
                    VBouton("Valider", { onValider(fiche) }, icone = Icons.Outlined.Check, fond = Pro.turquoise.fort, principal = true)
                }
            }
        }
    }
}
