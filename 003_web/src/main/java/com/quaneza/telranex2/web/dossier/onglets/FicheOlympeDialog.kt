/*
 * Shows a FicheOlympe in a dialog whose frame depends on the available width, and edits a working
 * copy of it. The form holds the record in one MutableState seeded from initial. Each field helper
 * replaces that state with a copy in which one property has changed, so recomposition shows the
 * new value.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.quaneza.telranex2.model.FicheOlympe
import com.quaneza.telranex2.model.ImputationsOlympe
import com.quaneza.telranex2.web.components.VChampDate
import com.quaneza.telranex2.web.theme.Pro
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.components.VBouton
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Launch
import androidx.compose.material3.IconButton
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.filled.ArrowDropDown
import com.quaneza.telranex2.web.components.formatDecimal
import com.quaneza.telranex2.model.EtatFicheOlympe
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import com.quaneza.telranex2.web.components.CadreChamp
import com.quaneza.telranex2.web.components.VChampEntier
import com.quaneza.telranex2.web.components.VChamp
import com.quaneza.telranex2.web.components.VChampDecimal

/** Popup de la fiche Olympe : plein écran en mode compact, sinon cadre arrondi borné à 1400 dp. */
@Composable
fun FicheOlympeDialog(
    initial: FicheOlympe,
    onFermer: () -> Unit,
    onValider: (FicheOlympe) -> Unit,
    onOuvrirCommande: (String) -> Unit,
    lectureSeule: Boolean = false,
) {
    // Turning off usePlatformDefaultWidth lets the content size itself; a dismiss request calls
    // onFermer.
    Dialog(onDismissRequest = onFermer, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Under 700 dp (a 600 dp phone, say) the frame fills the screen with square corners;
            // at 1000 dp it is 950 dp wide, and it never exceeds 1400 dp.
            val compact = maxWidth < 700.dp
            val forme = RoundedCornerShape(if (compact) 0.dp else 14.dp)
            val taille = if (compact) Modifier.fillMaxSize()
            else Modifier.widthIn(max = 1400.dp).fillMaxWidth(0.95f).heightIn(max = maxHeight * 0.95f)
            // Clipping before background and border, with the same shape, keeps the surface colour
            // and outline inside the rounded corners.
            Box(taille.clip(forme).background(Pro.surface).border(1.dp, Pro.bordure, forme)) {
                FicheOlympeForm(initial, onFermer, onValider, onOuvrirCommande, lectureSeule)
            }
        }
    }
}

@Composable
private fun FicheOlympeForm(
    initial: FicheOlympe,
    onFermer: () -> Unit,
    onValider: (FicheOlympe) -> Unit,
    onOuvrirCommande: (String) -> Unit,
    lectureSeule: Boolean,
) {
    // remember has no key, so the state keeps the first initial value and a later initial will not
    // reset the edits.
    val d = remember { mutableStateOf(initial) }
    val ed = !lectureSeule
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Client : date + imputation, compte, site, demandeur et dossier ; Intervention : type,
        // appareil, devis, quantité, attachement ; Commande : commande, PV, état et montant.
        ContenuFicheOlympe(
            onFermer, d,
            client = { duo -> identificationSection(d, ed, duo) },
            intervention = { duo ->
                olympeFields(ed, d, duo)
                VChamp(d.value.intervenant, { d.value = d.value.copy(intervenant = it) }, Modifier.fillMaxWidth(),
                    actif = ed, libelle = "Intervenant")
            },
            commande = { duo ->
                Paire(duo, { m -> numCommandeField(d, ed, m) }, { m -> dateCommandeField(d, m) })
                Paire(duo, { m -> numPVField(d, ed, m) }, { m -> datePVField(d, m) })
                ChampListe("État dossier", d.value.etat.libelle, EtatFicheOlympe.entries.map { it.libelle }, ed,
                    Modifier.fillMaxWidth()) { chooseEtat(d, it) }
                VChampDecimal(d.value.montantHT, { setMontant(d, it) }, Modifier.fillMaxWidth(), actif = ed,
                    libelle = "Montant HT (€)")
            },
            lectureSeule, onValider, initial,
            // La commande liée est désignée par son numéro.
            onOuvrirCommande = { onOuvrirCommande(it.numCommande) },
        )
    }
}

// Tons des trois cartes de la fiche.
private val tonClient: Pro.Ton get() = Pro.vert
private val tonIntervention: Pro.Ton get() = Pro.turquoise
private val tonCommande: Pro.Ton get() = Pro.ambre

// Lecture et écriture de la fiche en cours d'édition.
private fun formOlympe(formState: MutableState<FicheOlympe>): FicheOlympe = formState.value
private fun setFormOlympe(formState: MutableState<FicheOlympe>, v: FicheOlympe) { formState.value = v }

private fun setCompte(formState: MutableState<FicheOlympe>, v: String) {
    setFormOlympe(formState, formOlympe(formState).copy(compte = v))
}

private fun setSite(formState: MutableState<FicheOlympe>, v: String) {
    setFormOlympe(formState, formOlympe(formState).copy(site = v))
}

private fun setAppareil(d: MutableState<FicheOlympe>, v: String) { d.value = d.value.copy(appareil = v) }

private fun setAttRecuLe(d: MutableState<FicheOlympe>, v: String) { d.value = d.value.copy(attRecuLe = v) }

@Composable
private fun ficheOlympeFormDate(d: MutableState<FicheOlympe>, modifier: Modifier) {
    // The callback is remembered per state object, so VChampDate receives the same lambda on every
    // recomposition.
    val onValeur = remember(d) { { v: String -> d.value = d.value.copy(date = v) } }
    VChampDate(iso = d.value.date, onChange = onValeur, modifier = modifier, libelle = "Date")
}

@Composable
private fun ficheOlympeFormImputation(actif: Boolean, d: MutableState<FicheOlympe>, modifier: Modifier) {
    val libelle = ImputationsOlympe.libelle(d.value.imputation)
    // Options keep the order of ImputationsOlympe.imputations, so the index that ChampListe
    // returns maps back to the code at that position.
    val options = ImputationsOlympe.imputations.map { it.second }
    // L'index choisi dans la liste désigne le code d'imputation correspondant.
    val onChoix = remember(d) { { i: Int -> d.value = d.value.copy(imputation = ImputationsOlympe.imputations[i].first) } }
    ChampListe("Imputation", libelle, options, actif, modifier, onChoix)
}

/*
 * Renders the body of an Olympe record dialog whose layout depends on the measured width of the
 * enclosing box: a fixed header, three section cards whose fields come from caller-supplied
 * composable lambdas, and an action bar. The record being edited is read from dState, which is
 * shared with the caller. The open-order and validate buttons pass along whatever dState holds
 * when they are clicked. The metadata line, the order button's visibility and the badge all read
 * the unchanged `initial` record. Closing and validating only invoke callbacks, so dismissing and
 * saving are left to the caller.
 */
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
                        VBouton("Ouvrir la commande", { onOuvrirCommande(fiche) }, icone = Icons.Outlined.PictureAsPdf, couleur = Pro.rouge.fort)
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
                VBouton(if (lectureSeule) "Fermer" else "Annuler", onFermer, couleur = Pro.discret)
                if (!lectureSeule) {
                    // Hidden in read-only mode, so onValider is never called there.
                    VBouton("Valider", { onValider(fiche) }, icone = Icons.Outlined.Check, couleur = Pro.turquoise.fort, plein = true)
                }
            }
        }
    }
}

/*
 * Renders the dialog header from a FicheOlympe and a compact flag: the fiche fields feed both the
 * subtitle line and the amount block, and onFermer is only reached through the close button. One
 * composable holds all the layout; sizes, padding and the amount's position and alignment all
 * depend on compact, while colours come from the turquoise tone of the Pro theme.
 */
// Header of the fiche: icon, title, subtitle, amount block and close button.
// In compact mode the amount block moves below the title row.
@Composable
private fun EnteteFiche(d: FicheOlympe, compact: Boolean, onFermer: () -> Unit) {
    val ton = Pro.turquoise
    // The amount block is wrapped in a lambda so the same MontantBloc call can be placed either
    // inside the title row or below it, with only the horizontal alignment changing.
    val montant: @Composable (Alignment.Horizontal) -> Unit = { align ->
        MontantBloc(d, ton, compact, align)
    }
    // The background fades from the tone's soft shade to the plain surface, and the small end
    // padding leaves room for the close button's own touch area.
    Column(
        Modifier.fillMaxWidth()
            .background(Brush.horizontalGradient(listOf(ton.doux, Pro.surface)))
            .padding(
                start = if (compact) 14.dp else 20.dp,
                end = 8.dp,
                top = 14.dp,
                bottom = 14.dp,
            ),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(if (compact) 42.dp else 52.dp).clip(RoundedCornerShape(14.dp))
                    .background(ton.fort),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.Launch,
                    null,
                    Modifier.size(if (compact) 22.dp else 28.dp),
                    tint = Pro.surface,
                )
            }
            Spacer(Modifier.width(14.dp))
            // Weight 1f gives the title column whatever width the icon, amount and close button
            // leave, so long subtitles are the part that shrinks.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(
                    "Dossier d'intervention",
                    color = Pro.texte,
                    fontSize = if (compact) 16.sp else 20.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                // The attachment number and company are only shown when not blank, but the
                // imputation label is always added. With both blank, the subtitle is just that
                // label.
                val sous =
                    buildList {
                            if (d.numAttachement.isNotBlank()) add("Att. n° ${d.numAttachement}")
                            if (d.societe.isNotBlank()) add(d.societe)
                            add(ImputationsOlympe.libelle(d.imputation))
                        }
                        .joinToString("  ·  ")
                Text(
                    sous,
                    color = Pro.discret,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (!compact) {
                Spacer(Modifier.width(16.dp))
                montant(Alignment.End)
            }
            // Aligning the close button to the top keeps it in the corner even when the amount
            // block makes the row taller.
            IconButton(onFermer, Modifier.padding(start = 4.dp).align(Alignment.Top)) {
                Icon(Icons.Outlined.Close, "Fermer", tint = ton.fort)
            }
        }
        if (compact) {
            // The 56dp start padding equals the compact icon box (42dp) plus the 14dp spacer, so
            // the amount lines up under the title text.
            Box(Modifier.padding(start = 56.dp), contentAlignment = Alignment.TopStart) {
                montant(Alignment.Start)
            }
        }
    }
}

/*
 * Private composables draw pieces of a record dialog: the amount block of its header, the close
 * icon, and the content of a dropdown field and its options. The header pieces take their accent
 * colour from the Pro.Ton passed in, and the rest use fixed Pro colours.
 */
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

/*
 * Draws a rounded status badge for a fiche's EtatFicheOlympe, using a colour pair from the Pro
 * theme that is picked per state.
 */
// Status pill: a small coloured dot and the state's label, tinted according to the state of a fiche.
@Composable
private fun PastilleEtat(etat: EtatFicheOlympe) {
    // The when is exhaustive with no else branch, so a new enum state will not compile until it is
    // given a tone here.
    val ton = when (etat) {
        EtatFicheOlympe.EN_ATTENTE -> Pro.ambre
        EtatFicheOlympe.BON_POUR_COMPTA -> Pro.bleu
        EtatFicheOlympe.TERMINE -> Pro.vert
        EtatFicheOlympe.NON_RENSEIGNE -> Pro.gris
    }
    // Clipping comes before background so the tint fills a capsule shape, and padding comes after
    // so the tinted area surrounds the content.
    Row(
        Modifier.clip(CircleShape).background(ton.doux)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The dot uses the strong shade of the tone over the soft background.
        Box(Modifier.size(6.dp).clip(CircleShape).background(ton.fort))
        Spacer(Modifier.width(5.dp))
        // The label keeps the neutral text colour for every state, and maxLines = 1 keeps the pill
        // to a single line.
        Text(etat.libelle, color = Pro.texte, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/*
 * Builds a section card for a dossier tab dialog: one Pro.Ton colours the border, icon disc, icon
 * tint and header rule, and the caller's content sits under a header row. The caller's modifier
 * comes first, so any size or placement it sets wraps the clip, fill and padding.
 */
// Card with a bordered, rounded column: a header row (icon, title and a thin
// rule) above the given content.
@Composable
private fun CarteSection(
    titre: String,
    icone: ImageVector,
    ton: Pro.Ton,
    modifier: Modifier,
    contenu: @Composable () -> Unit
) {
    // One shape shared by clip and border keeps the outline on the same 12dp corners as the fill.
    val forme = RoundedCornerShape(12.dp)
    // Clip comes before background so the fill stays inside the corners; padding comes last so the
    // 18dp inset sits inside the border.
    Column(
        modifier
            .clip(forme)
            .background(Pro.surface)
            .border(1.dp, ton.bordure, forme)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(Modifier.padding(bottom = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(30.dp).clip(CircleShape).background(ton.doux),
                contentAlignment = Alignment.Center
            ) {
                // A null content description leaves the icon unannounced to accessibility
                // services; the title names the section.
                Icon(icone, null, Modifier.size(17.dp), tint = ton.fort)
            }
            Spacer(Modifier.width(10.dp))
            Text(titre, color = Pro.texte, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(10.dp))
            // Weight 1f gives the rule whatever width the icon and title leave, and the circle
            // clip rounds its 2dp ends.
            Box(Modifier.weight(1f).height(2.dp).clip(CircleShape).background(ton.bordure))
        }
        // Spaced 12dp below the header by the column's arrangement.
        contenu()
    }
}

/*
 * Provides two private layout helpers for a form: Paire places two field slots either side by side
 * with weighted widths or stacked at full width, and ChampListe shows a dropdown field that
 * reports the chosen option by index. Each slot lambda receives the Modifier it must apply, so
 * sizing comes from Paire while the field itself stays in the caller. ChampListe keeps only its
 * open flag in local state; the caller owns the shown value and must update valeur from onChoix.
 */
/**
 * Deux champs côte à côte si [duo] (le premier pondéré par [poidsA]), sinon l'un sous l'autre en
 * pleine largeur.
 */
@Composable
private fun Paire(
    duo: Boolean,
    a: @Composable (Modifier) -> Unit,
    b: @Composable (Modifier) -> Unit,
    poidsA: Float = 1f,
) {
    if (duo) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Width is split after the 12 dp gap: with poidsA = 2f, a gets two thirds and b one
            // third.
            a(Modifier.weight(poidsA))
            b(Modifier.weight(1f))
        }
    } else {
        // No spacing is added in stacked mode, so any vertical gap must come from the enclosing
        // layout.
        a(Modifier.fillMaxWidth())
        b(Modifier.fillMaxWidth())
    }
}

/**
 * Champ liste déroulante dans un [CadreChamp], avec un menu [DropdownMenu] ancré au champ.
 * [actif] à faux coupe le clic qui ouvre le menu.
 */
@Composable
private fun ChampListe(
    libelle: String,
    valeur: String,
    options: List<String>,
    actif: Boolean,
    modifier: Modifier,
    onChoix: (Int) -> Unit,
) {
    // The open flag is not reset when actif turns false; only the click that sets it is removed.
    var ouvert by remember { mutableStateOf(false) }
    // The caller's modifier, such as Paire's weight, sizes this Box, and the menu anchors to the
    // Box holding the field.
    Box(modifier = modifier) {
        CadreChamp(
            libelle,
            ouvert,
            modifier = Modifier
                .fillMaxWidth()
                .then(if (actif) Modifier.pointerHoverIcon(PointerIcon.Hand).clickable { ouvert = true } else Modifier),
            actif = actif,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(valeur, fontSize = 14.sp, fontWeight = FontWeight.Medium, color = Pro.texte, modifier = Modifier.weight(1f))
                Icon(Icons.Default.KeyboardArrowDown, null, Modifier.size(18.dp), tint = Pro.discret)
            }
        }
        // Dismissing the menu closes it without calling onChoix, so the value stays unchanged.
        DropdownMenu(expanded = ouvert, onDismissRequest = { ouvert = false }) {
            // onChoix gets the option's position in options, not its text, and the menu is closed
            // before the callback runs; an empty list opens a menu with no items.
            options.forEachIndexed { index, option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = {
                        ouvert = false
                        onChoix(index)
                    },
                )
            }
        }
    }
}

/*
 * Builds the input fields of an Olympe sheet form, all bound to one shared
 * MutableState<FicheOlympe>. Each setter reads the current form through formOlympe, makes a copy
 * with one property changed, and hands it to setFormOlympe. The record is never changed in place.
 * Each field composable reads its value from the same state and passes a remembered change lambda
 * to VChamp or VChampEntier. identificationSection places these fields in order: Paire rows, the
 * full-width compte and site fields, then the demandeur and dossier pair.
 */
/**
 * The form is read at call time rather than captured. Each edit therefore copies the latest record
 * and keeps changes made through other fields.
 */
private fun setDemandeur(formState: MutableState<FicheOlympe>, v: String) {
    setFormOlympe(formState, formOlympe(formState).copy(demandeur = v))
}

@Composable
private fun demandeurField(formState: MutableState<FicheOlympe>, editable: Boolean, modifier: Modifier) {
    val valeur = formOlympe(formState).demandeur
    // The lambda is remembered with formState as its key. It is rebuilt only when a different
    // state holder is passed in, so VChamp gets the same function instance on every recomposition.
    val onChange = remember(formState) { { v: String -> setDemandeur(formState, v) } }
    VChamp(
        valeur = valeur, onChange = onChange, modifier = modifier,
        actif = editable, libelle = "Demandeur",
    )
}

private fun setNumDossier(formState: MutableState<FicheOlympe>, v: String) {
    setFormOlympe(formState, formOlympe(formState).copy(numDossier = v))
}

@Composable
private fun numDossierField(formState: MutableState<FicheOlympe>, editable: Boolean, modifier: Modifier) {
    val valeur = formOlympe(formState).numDossier
    val onChange = remember(formState) { { v: String -> setNumDossier(formState, v) } }
    VChamp(
        valeur = valeur, onChange = onChange, modifier = modifier,
        actif = editable, libelle = "N° de dossier",
    )
}

@Composable
private fun identificationSection(
    formState: MutableState<FicheOlympe>, editable: Boolean, duo: Boolean,
) {
    // duo is passed straight through to Paire. Each slot receives the Modifier supplied by Paire
    // as `it` and hands it to its field.
    Paire(
        duo = duo,
        a = { ficheOlympeFormDate(formState, it) },
        b = { ficheOlympeFormImputation(editable, formState, it) },
    )
    val compte = formOlympe(formState).compte
    // The remember key is formState, as in the single-field composables. compte and site use
    // setters defined outside these lines.
    val setCompteRemember = remember(formState) { { v: String -> setCompte(formState, v) } }
    VChamp(
        valeur = compte, onChange = setCompteRemember, modifier = Modifier.fillMaxWidth(),
        actif = editable, libelle = "Compte"
    )
    val site = formOlympe(formState).site
    val setSiteRemember = remember(formState) { { v: String -> setSite(formState, v) } }
    VChamp(
        valeur = site, onChange = setSiteRemember, modifier = Modifier.fillMaxWidth(),
        actif = editable, libelle = "Compte + Site"
    )
    Paire(
        duo = duo,
        a = { demandeurField(formState, editable, it) },
        b = { numDossierField(formState, editable, it) },
    )
}

private fun setIntervention(formState: MutableState<FicheOlympe>, i: Int) {
    // i is an index into ImputationsOlympe.interventions, and the stored value is the element at
    // that index. i must be within the list's bounds, or the lookup throws before anything is
    // written.
    setFormOlympe(formState, formOlympe(formState).copy(intervention = ImputationsOlympe.interventions[i]))
}


private fun setNumDevis(formState: MutableState<FicheOlympe>, v: String) {
    setFormOlympe(formState, formOlympe(formState).copy(numDevis = v))
}

@Composable
private fun numDevisField(formState: MutableState<FicheOlympe>, editable: Boolean, modifier: Modifier) {
    val valeur = formOlympe(formState).numDevis
    val onChange = remember(formState) { { v: String -> setNumDevis(formState, v) } }
    VChamp(
        valeur = valeur, onChange = onChange, modifier = modifier,
        actif = editable, libelle = "N° Devis",
    )
}

private fun setQuantite(formState: MutableState<FicheOlympe>, v: Int?) {
    // A null from the integer field is stored as 0. For example, a value of null gives quantite =
    // 0, so the form always holds a number.
    setFormOlympe(formState, formOlympe(formState).copy(quantite = v ?: 0))
}

@Composable
private fun quantiteField(formState: MutableState<FicheOlympe>, editable: Boolean, modifier: Modifier) {
    val valeur = formOlympe(formState).quantite
    // The lambda takes Int? to match VChampEntier's callback, and setQuantite resolves the null.
    val onChange = remember(formState) { { v: Int? -> setQuantite(formState, v) } }
    VChampEntier(valeur = valeur, onChange = onChange, modifier = modifier,
        actif = editable, libelle = "Quantité")
}


private fun setNumAttachement(formState: MutableState<FicheOlympe>, v: String) {
    setFormOlympe(formState, formOlympe(formState).copy(numAttachement = v))
}

@Composable
private fun numAttachementField(formState: MutableState<FicheOlympe>, editable: Boolean, modifier: Modifier) {
    val valeur = formOlympe(formState).numAttachement
    // This follows the same remembered-lambda pattern, keyed on formState.
    val onChange = remember(formState) { { v: String -> setNumAttachement(formState, v) } }
    VChamp(valeur = valeur, onChange = onChange, modifier = modifier,
        actif = editable, libelle = "N° Attachement")
}

/*
 * Builds the Olympe sheet form from composables that all read the current sheet from one shared
 * MutableState and write edits back through small setter helpers. Every setter replaces the whole
 * value with a modified copy instead of mutating it, so Compose sees a new state value and
 * recomposes the fields that read it. The ed flag goes to the text fields' enabled parameter. duo
 * is handed to Paire along with two field builders that each receive a Modifier.
 */
// Field builders of the Olympe sheet form; each edit writes a copy of the sheet back into [d].
@Composable
private fun olympeFields(ed: Boolean, d: MutableState<FicheOlympe>, duo: Boolean) {
    ChampListe("Intervention", d.value.intervention, ImputationsOlympe.interventions, ed, Modifier.fillMaxWidth()) { setIntervention(d, it) }
    VChamp(d.value.appareil, { setAppareil(d, it) }, Modifier.fillMaxWidth(), libelle = "N° Appareil", actif = ed)
    // Each side lambda receives the Modifier that Paire supplies and passes it on to its field
    // builder unchanged.
    Paire(duo, { m -> numDevisField(d, ed, m) }, { m -> quantiteField(d, ed, m) })
    Paire(
        duo,
        { m -> numAttachementField(d, ed, m)  },
        { m -> VChampDate(d.value.attRecuLe, { setAttRecuLe(d, it) }, modifier = m, libelle = "Att. reçu le") },
    )
}

@Composable
private fun numCommandeField(d: MutableState<FicheOlympe>, ed: Boolean, modifier: Modifier) {
    VChamp(d.value.numCommande, { d.value = d.value.copy(numCommande = it) }, modifier = modifier, libelle = "N° de commande", actif = ed) }

@Composable
private fun dateCommandeField(d: MutableState<FicheOlympe>, modifier: Modifier) {
    VChampDate(d.value.dateCommande, { d.value = d.value.copy(dateCommande = it) }, modifier = modifier, libelle = "Date cde")
}

@Composable
private fun numPVField(d: MutableState<FicheOlympe>, ed: Boolean, modifier: Modifier) {
    VChamp(d.value.numPV, { d.value = d.value.copy(numPV = it) }, modifier = modifier, libelle = "N° PV", actif = ed) }

@Composable
private fun datePVField(d: MutableState<FicheOlympe>, modifier: Modifier) {
    VChampDate(d.value.datePV, { d.value = d.value.copy(datePV = it) }, modifier = modifier, libelle = "Date PV")
}


private fun chooseEtat(d: MutableState<FicheOlympe>, i: Int) {
    // i is a position in EtatFicheOlympe.entries in declaration order, so 0 gives the first
    // constant, and an index outside 0 until entries.size throws IndexOutOfBoundsException.
    d.value = d.value.copy(etat = EtatFicheOlympe.entries[i])
}

// An empty or unparsable amount is stored as 0.0.
private fun setMontant(d: MutableState<FicheOlympe>, v: Double?) {
    // For example, 12.5 is kept as is, but null becomes 0.0, so a zero amount and a missing one
    // cannot be told apart afterwards.
    d.value = d.value.copy(montantHT = v ?: 0.0)
}
