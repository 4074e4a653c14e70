/*
 * Draws a fixed-width vertical sidebar with three stacked zones: a brand tile at the top, shown
 * when boutonAccueil is true, that sends Module.ACCUEIL to onModule, a middle zone filled by
 * BarreLateraleModules, and a session zone with presence, avatar and the user's first name. The middle zone takes weight(1f),
 * so the fixed-size top and bottom parts keep their size and the session zone stays pinned to the
 * bottom. Navigation leaves only through onModule, and the component keeps no state of its own.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrightnessAuto
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.SystemUpdateAlt
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.EtatMiseAJour
import com.quaneza.atelierpresto.MisesAJour
import com.quaneza.atelierpresto.StatutGmail
import com.quaneza.telranex2.web.presence.BoutonConnectes
import com.quaneza.telranex2.web.theme.Apparence
import com.quaneza.telranex2.web.theme.ChoixTheme
import com.quaneza.telranex2.web.theme.Pro

// Largeur fixe de la barre latérale.
private val LARGEUR_BARRE = 92.dp

/**
 * moduleActif may be null and is passed unchanged to BarreLateraleModules. misesAJour goes only to
 * AvatarParametres.
 */
@Composable
fun BarreLaterale(
    utilisateur: String,
    moduleActif: Module?,
    misesAJour: MisesAJour? = null,
    boutonAccueil: Boolean = false,
    onModule: (Module) -> Unit,
) {
    // The Row places a 1 dp full-height border to the right of the 92 dp column.
    Row(
        modifier = Modifier.fillMaxHeight(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier
                .width(LARGEUR_BARRE)
                .fillMaxHeight()
                .background(Pro.surface),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Spacer(Modifier.height(14.dp))
            // The tile calls onModule(Module.ACCUEIL) whatever moduleActif is, so it also fires
            // when the home module is already active. It is shown only when boutonAccueil is true.
            if (boutonAccueil) Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Pro.DegradeMarque)
                    .pointerHoverIcon(PointerIcon.Hand)
                    .clickable { onModule(Module.ACCUEIL) }
                    .semantics { contentDescription = Module.ACCUEIL.court; role = Role.Button },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "V",
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black,
                )
            }

            Spacer(Modifier.height(12.dp))
            // This 56 dp separator is narrower than the bar and is centred by the column's
            // CenterHorizontally alignment.
            Box(
                modifier = Modifier
                    .width(56.dp)
                    .height(1.dp)
                    .background(Pro.bordure),
            )

            // Zone des fonctionnalités : occupe la hauteur restante de la colonne.
            BoxWithConstraints(
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                // The BoxWithConstraints scope is handed over so the content can read the height
                // left after the fixed zones.
                BarreLateraleModules(moduleActif, onModule)
            }

            Box(
                modifier = Modifier
                    .width(56.dp)
                    .height(1.dp)
                    .background(Pro.bordure),
            )
            Spacer(Modifier.height(12.dp))

            // Zone de session : présence, identité, préférences.
            BoutonConnectes()
            // The Gmail badge is always requested here.
            AvatarParametres(utilisateur, misesAJour, pastilleGmail = true)
            // Read once per composition, so the name colour and its semantics always agree.
            val gmail = StatutGmail.autorise
            // For "  Marie Dupont", split gives ["", "", "Marie", "Dupont"] and the first
            // non-blank word is "Marie". An empty or all-space name gives "".
            val premierMot = utilisateur.split(" ").firstOrNull { it.isNotBlank() }.orEmpty()
            // Only the first word is shown, cut to one line with an ellipsis, while the full name
            // and Gmail status are passed to the semantics.
            Text(
                text = premierMot,
                modifier = Modifier
                    .padding(start = 6.dp, top = 5.dp, end = 6.dp)
                    .semantics { contentDescription = "$utilisateur, Gmail " + if (gmail) "connecté" else "non connecté" },
                color = if (gmail) Pro.vert.fort else Pro.rouge.fort,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            Spacer(Modifier.height(14.dp))
        }

        // Vertical border separating the bar from the content on its right.
        Box(
            modifier = Modifier
                .width(1.dp)
                .fillMaxHeight()
                .background(Pro.bordure),
        )
    }
}

/*
 * Renders one tile of the navigation rail for a Module: a 34dp icon square above a short label,
 * plus a left accent bar when the tile is active. One MutableInteractionSource feeds both
 * hoverable and clickable. The hover state it reports picks the colours in three when blocks, and
 * active always wins over hover. A click calls onClick with no ripple, since indication is null.
 * Accessibility sees the whole tile as a single button named by the short label.
 */
/**
 * Tuile de destination : icône carrée + libellé court en dessous, verticale.
 *
 * - Actif    : fond [Pro.DegradeMarque], icône blanche, libellé primaire en gras
 *              + barre verticale [Pro.primaire] à gauche.
 * - Survol   : fond [Pro.primaireDoux], icône primaire, contour primaire atténué.
 * - Repos    : carré sur [Pro.surface3], icône et libellé [Pro.texte2].
 *
 * Le libellé se replie sur 2 lignes au plus (TextOverflow.Ellipsis).
 *
 * @param m        le module représenté (icône + libellé).
 * @param actif    vrai si ce module est le module courant.
 * @param onClick  action de navigation au clic.
 */
@Composable
private fun TuileModule(m: Module, actif: Boolean, onClick: () -> Unit) {
    // remember keeps the same source across recompositions, so the hover state is not lost each
    // time the tile redraws.
    val survol = remember { MutableInteractionSource() }
    // Reading this delegated State here means that entering or leaving the tile recomposes it, and
    // the square, the icon tint and the label colour change together.
    val dessus by survol.collectIsHoveredAsState()
    // One shape value serves both clip and the hover border, so the border follows the same 10dp
    // corners as the clipped background.
    val formeTuile = RoundedCornerShape(10.dp)

    // La tuile occupe toute la largeur du rail ; son contenu est centré en colonne.
    Box(
        Modifier
            .fillMaxWidth()
            .hoverable(survol)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(interactionSource = survol, indication = null, onClick = onClick)
            .semantics {
                // The Icon below passes a null description, so this short label is the tile's only
                // accessible name.
                contentDescription = m.court
                role = Role.Button
            }
    ) {
        // Barre verticale à gauche quand le module est actif.
        if (actif) {
            // Drawn before the Column, so the bar lies beneath it. Its 34dp height matches the
            // icon square, and only its right corners are rounded so it sits flush against the
            // left edge.
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .width(4.dp)
                    .height(34.dp)
                    .clip(RoundedCornerShape(topEnd = 4.dp, bottomEnd = 4.dp))
                    .background(Pro.primaire)
            )
        }

        // Colonne icône-au-dessus-libellé, centrée.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 3.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Carré d'icône 34dp aux coins arrondis.
            Box(
                Modifier
                    .size(34.dp)
                    .clip(formeTuile)
                    .then(
                        when {
                            // The order of the branches matters: with actif=true and dessus=true
                            // the first branch matches, so an active tile under the pointer keeps
                            // the gradient and gets no border.
                            actif -> Modifier.background(Pro.DegradeMarque)
                            // The border uses the primary colour at 0.35 alpha so it stays fainter
                            // than the active accent bar.
                            dessus -> Modifier
                                .background(Pro.primaireDoux)
                                .border(1.dp, Pro.primaire.copy(alpha = 0.35f), formeTuile)
                            else -> Modifier.background(Pro.surface3)
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                // A 19dp glyph centred in the 34dp square leaves 7.5dp on every side.
                Icon(
                    m.icone, null,
                    modifier = Modifier.size(19.dp),
                    tint = when {
                        // White keeps the icon readable over the brand gradient, which is only
                        // used when the tile is active.
                        actif -> Color.White
                        dessus -> Pro.primaire
                        else -> Pro.texte2
                    }
                )
            }
            // A 2dp gap keeps the label close to the square, so up to two lines of 11.5sp fit in a
            // narrow rail.
            Spacer(Modifier.height(2.dp))
            // Libellé court (2 lignes max, repli Ellipsis) : primaire si actif ou survolé, sinon texte2 ; gras à l'actif.
            Text(
                m.court,
                color = when {
                    // The active and hovered states share the primary colour here, so only the
                    // bold weight below tells them apart in the label.
                    actif -> Pro.primaire
                    dessus -> Pro.primaire
                    else -> Pro.texte2
                },
                fontSize = 10.5.sp,
                fontWeight = if (actif) FontWeight.Bold else FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = 11.5.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}

/*
 * Draws the menu bar's round avatar button with the user's initials, a fill colour that depends on
 * update availability, hover and open state, an optional status dot, and a dropdown menu. One
 * state value, ouvert, ties the parts together. Clicking the avatar toggles it, the dropdown uses
 * it as its expanded flag and clears it on dismiss, and AvatarParametresContenu receives the same MutableState,
 * so it can read or change whether the menu is open.
 */
// This file holds part of the BarreMenu top-level declarations: the avatar block of the menu bar,
// with its initials, hover and highlight state, optional mail badge and dropdown.
// Members used here but declared in other parts of the file:
//   private fun HaloNouvelleVersion()
//   private fun rotationLettres(): Float
//   private fun ColumnScope.AvatarParametresContenu(utilisateur: String, misesAJour: MisesAJour?, ouvert: MutableState<Boolean>)
@Composable
private fun AvatarParametres(utilisateur: String, misesAJour: MisesAJour?, pastilleGmail: Boolean = false) {
    // Kept across recompositions with remember. It starts false, so the menu is closed on first
    // display.
    val ouvert = remember { mutableStateOf(false) }
    // The same source is passed to hoverable and to clickable. Hover events therefore reach the
    // place where collectIsHoveredAsState reads them, and the click adds no ripple because
    // indication is null.
    val survol = remember { MutableInteractionSource() }
    // True while the pointer is over the avatar circle. A change triggers recomposition, which
    // picks the hover colour.
    val dessus by survol.collectIsHoveredAsState()
    PropositionGmail()
    // Splits on single spaces and drops blank pieces, which absorbs repeated spaces, then keeps
    // the first two words. For example "jean  paul dupont" gives "JP". A blank name gives an empty
    // string, which the Text below shows as "?".
    val initiales = utilisateur.split(" ").filter { it.isNotBlank() }.take(2)
        .joinToString("") { it.first().uppercase() }
    // A null misesAJour makes the is test false, so no halo or rotation appears.
    val nouvelle = misesAJour?.etat is EtatMiseAJour.Disponible
    Box {
        // The halo is emitted before the circle, so it is drawn behind it. This Box also gives the
        // badge a corner to align to.
        Box(contentAlignment = Alignment.Center) {
            // Nouvelle version disponible : halo derrière l'avatar, lettres en rotation.
            if (nouvelle) HaloNouvelleVersion()
            // Without a new version the angle stays 0, so the letters are upright.
            val rotation = if (nouvelle) rotationLettres() else 0f
            // Fond ambre si une version est disponible, plus soutenu au survol ou menu ouvert.
            Box(
                modifier = Modifier.size(34.dp)
                    .clip(RoundedCornerShape(50))
                    .background(
                        if (nouvelle) Pro.ambre.fort
                        else if (dessus || ouvert.value) Pro.primaireSurvol
                        else Pro.primaire
                    )
                    .hoverable(survol)
                    .pointerHoverIcon(PointerIcon.Hand).clickable(
                    interactionSource = survol,
                    indication = null
                ) { ouvert.value = !ouvert.value },
                contentAlignment = Alignment.Center
            ) {
                // The rotation is applied in graphicsLayer, so only the drawn letters turn; the
                // layout and the circle stay put.
                Text(
                    initiales.ifEmpty { "?" },
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.graphicsLayer { rotationZ = rotation }
                )
            }
            // Pastille : verte si Gmail est autorisé, rouge sinon.
            if (pastilleGmail) {
                // The 11dp circle is filled with the surface colour, then inset by 2dp and clipped
                // again. The status colour is therefore a 7dp dot inside a surface-coloured ring,
                // and the 2dp offset pushes it slightly past the avatar's corner.
                Box(
                    Modifier.align(Alignment.BottomEnd).offset(x = 2.dp, y = 2.dp)
                        .size(11.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Pro.surface)
                        .padding(2.dp)
                        .clip(RoundedCornerShape(50))
                        .background(if (StatutGmail.autorise) Pro.vert.fort else Pro.rouge.fort)
                )
            }
        }
        // Anchored to the outer Box, it opens 8dp below the avatar and shows only while ouvert is
        // true.
        DropdownMenu(
            expanded = ouvert.value,
            onDismissRequest = { ouvert.value = false },
            offset = DpOffset(0.dp, 8.dp),
            shape = RoundedCornerShape(12.dp),
            containerColor = Pro.surface,
            border = BorderStroke(1.dp, Pro.bordure)
        ) {
            AvatarParametresContenu(utilisateur, misesAJour, ouvert)
        }
    }
}

/*
 * Two private composables run endless animations: one draws a pulsing amber halo, the other
 * returns a rotation angle that turns in quarter steps with pauses. Each builds its own infinite
 * transition, so its state lives at its call site in the composition.
 */
// ─── Halo animé pour la nouvelle version ─────────────────────────────────────

@Composable
private fun HaloNouvelleVersion() {
    // Both waves share this one transition; each animateFloat call adds its own child animation to
    // it.
    val transition = rememberInfiniteTransition()
    // Deux vagues décalées
    listOf(0, 900).forEach { décalageMs ->
        val avance by transition.animateFloat(
            initialValue = 0f, targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(1800, easing = LinearEasing),
                initialStartOffset = StartOffset(décalageMs)
            )
        )
        // Each wave emits its own 34dp circle, clipped round by the 50 percent corner shape.
        Box(
            Modifier.size(34.dp)
                .graphicsLayer {
                    // The scale grows from 1 to 1.9 over a cycle; at avance 0.5 it is 1.45 and
                    // alpha is 0.325.
                    scaleX = 1f + avance * 0.9f
                    scaleY = 1f + avance * 0.9f
                    // The alpha falls from 0.65 to 0 at full size, so the restart at scale 1 is
                    // never seen.
                    alpha = (1f - avance) * 0.65f
                }
                .clip(RoundedCornerShape(50))
                .background(Pro.ambre.fort)
        )
    }
}

// ─── Effet texte 3D — rotation lettre par lettre ──────────────────────────────

@Composable
private fun rotationLettres(): Float {
    val trans = rememberInfiniteTransition()

    val angle by trans.animateFloat(
        initialValue = 0f,
        targetValue  = 360f,
        animationSpec = infiniteRepeatable(
            animation = keyframes {
                // Rotation Y de chaque lettre
                durationMillis = 4800
                // Each quarter turn takes 700ms and then holds for 700ms. The last turn takes only
                // 600ms (4200 to 4800). Because 360 degrees matches 0, the loop restarts with no
                // jump.
                0f    at 0    with LinearEasing
                90f   at 700  with LinearEasing
                90f   at 1400 with LinearEasing
                180f  at 2100 with LinearEasing
                180f  at 2800 with LinearEasing
                270f  at 3500 with LinearEasing
                270f  at 4200 with LinearEasing
                360f  at 4800 with LinearEasing
            }
        )
    )
    // The value is read through the delegate, so the calling composable recomposes on every frame.
    return angle
}

/*
 * Renders the menu's application section: it reads the current update state from MisesAJour, turns
 * it into a status label and colour tone for a small badge, and draws one action button below it.
 * When an update is available, the button closes the menu through the fermer callback and then
 * installs it. Otherwise the button starts a new check. The button is disabled while a check or
 * download is in progress, or whenever updates are inactive. A single remembered interaction
 * source drives both the hover colour and the click handling.
 */
// Section du menu qui affiche la version et l'état des mises à jour.
@Composable
private fun SectionVersion(maj: MisesAJour, fermer: () -> Unit) {
    // Copying maj.etat into a local val lets the is-branches below smart-cast, so they can read
    // version and message.
    val etat = maj.etat
    // The when is exhaustive because its result is used, and each branch yields a text and tone
    // pair; for example Disponible with version 2.1 gives "Version 2.1 prête à installer" in the
    // amber tone.
    val (texte, ton) = when (etat) {
        is EtatMiseAJour.Disponible ->
            "Version ${etat.version} prête à installer" to Pro.ambre
        is EtatMiseAJour.Telechargement ->
            "Téléchargement de la ${etat.version}…" to Pro.bleu
        // Branches without is compare etat by equality, so Verification, AJour and Inconnu are
        // matched as single values.
        EtatMiseAJour.Verification ->
            "Recherche d'une mise à jour…" to Pro.bleu
        EtatMiseAJour.AJour ->
            "À jour" to Pro.vert
        is EtatMiseAJour.Erreur ->
            etat.message to Pro.rouge
        EtatMiseAJour.Inconnu ->
            "Pas encore vérifiée" to Pro.gris
    }

    Text("Application", color = Pro.texte2, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(6.dp))

    Row(verticalAlignment = Alignment.CenterVertically) {
        // A null version reads "Version inconnue", and weight(1f) lets this label take the spare
        // width so the badge sits at the row's end.
        Text(
            "Version ${maj.version ?: "inconnue"}",
            color = Pro.texte,
            fontSize = 13.sp,
            modifier = Modifier.weight(1f)
        )
        // Badge coloré selon l'état.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(ton.doux)
                .border(1.dp, ton.bordure, RoundedCornerShape(50))
                .padding(horizontal = 8.dp, vertical = 2.dp)
        ) {
            Box(
                Modifier.size(6.dp).clip(RoundedCornerShape(50)).background(ton.fort)
            )
            Spacer(Modifier.width(5.dp))
            // Long texts, such as error messages, are cut to one line of at most 150dp and end
            // with an ellipsis.
            Text(
                texte,
                color = ton.fort,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.widthIn(max = 150.dp)
            )
        }
    }
    Spacer(Modifier.height(10.dp))

    // The state counts as busy during a check or a download, and the button must not start another
    // action then.
    val occupe = etat == EtatMiseAJour.Verification ||
        etat is EtatMiseAJour.Telechargement
    val disponible = etat is EtatMiseAJour.Disponible
    // Availability and enablement are independent: if an update is Disponible but maj.actives is
    // false, the amber install button still shows but is faded to 0.5 alpha and ignores clicks.
    val actif = maj.actives && !occupe
    // The source is remembered across recompositions and shared by hoverable and clickable, so
    // survol tracks the pointer over this button.
    val minteraction = remember { MutableInteractionSource() }
    val survol by minteraction.collectIsHoveredAsState()

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(
                when {
                    // The available state takes priority over hover, and hovering only softens the
                    // amber to 85% alpha; otherwise hover shows surface3 only when the button is
                    // enabled, so a disabled button hovered stays on surface.
                    disponible -> if (survol) Pro.ambre.fort.copy(alpha = 0.85f) else Pro.ambre.fort
                    survol && actif -> Pro.surface3
                    else -> Pro.surface
                }
            )
            .border(
                1.dp,
                if (disponible) Color.Transparent else Pro.bordure,
                RoundedCornerShape(8.dp)
            )
            .alpha(if (actif) 1f else 0.5f)
            .hoverable(minteraction)
            .pointerHoverIcon(if (actif) PointerIcon.Hand else PointerIcon.Default)
            .clickable(
                interactionSource = minteraction,
                indication = null,
                enabled = actif,
                onClick = {
                    if (disponible) {
                        // Ferme d'abord le menu, puis installe.
                        fermer()
                        maj.installer()
                    } else {
                        // Outside the available state, a click asks for a fresh check, which then
                        // moves etat to Verification and disables the button until it settles.
                        maj.verifier()
                    }
                }
            )
    ) {
        // The icon, its tint and the label below all switch on the same disponible flag, so they
        // always agree.
        Icon(
            if (disponible) Icons.Filled.SystemUpdateAlt else Icons.Filled.Sync,
            contentDescription = null,
            tint = if (disponible) Color.White else Pro.texte2,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            if (disponible) "Installer et redémarrer" else "Rechercher une mise à jour",
            color = if (disponible) Color.White else Pro.texte2,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    // This note appears only when updates are inactive, and it explains why the button above is
    // faded and unclickable.
    if (!maj.actives) {
        Spacer(Modifier.height(4.dp))
        Text(
            "Mises à jour désactivées en développement",
            color = Pro.discret,
            fontSize = 11.sp
        )
    }
}

/*
 * Draws one selectable theme option whose look comes from two inputs: whether Apparence.choix
 * equals this option, and whether the pointer is over it. One interaction source feeds both hover
 * tracking and clicks, and a click hands the option to Apparence.choisir.
 */
// Clickable theme option: an icon above its label, framed when selected and tinted on hover.
@Composable
private fun OptionTheme(choix: ChoixTheme, icone: ImageVector, modifier: Modifier) {
    val choisi = Apparence.choix == choix
    val source = remember { MutableInteractionSource() }
    val dessus by source.collectIsHoveredAsState()
    val forme = RoundedCornerShape(8.dp)
    // Keyed on choix, so the same lambda is reused across recompositions until the option itself
    // changes.
    val onClick = remember(choix) { { Apparence.choisir(choix) } }
    // Selection takes priority over hover: an option that is both selected and hovered still gets
    // Pro.primaire.
    val texte = when {
        choisi -> Pro.primaire
        dessus -> Pro.texte2
        else -> Pro.discret
    }
    // Clip comes before background so the fill follows the rounded shape. The border is always
    // 1.dp and only turns transparent when the option is not selected, so the size stays the same
    // when the selection changes. With indication set to null there is no ripple, so the colour
    // change is the only press or hover feedback.
    Column(
        modifier
            .clip(forme)
            .background(if (choisi) Pro.surface else Color.Transparent)
            .border(1.dp, if (choisi) Pro.bordure else Color.Transparent, forme)
            .hoverable(source)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // There is no content description because the label below names the option. The icon and
        // the label share the texte colour.
        Icon(icone, null, Modifier.size(18.dp), tint = texte)
        Spacer(Modifier.height(3.dp))
        Text(
            choix.libelle, color = texte, fontSize = 12.sp,
            fontWeight = if (choisi) FontWeight.SemiBold else FontWeight.Medium
        )
    }
}

/*
 * Shows every module except ACCUEIL as a scrollable column of tiles, marking the active one and
 * passing taps to onModule.
 */
/** Colonne des modules, défilable. */
@Composable
private fun BoxWithConstraintsScope.BarreLateraleModules(
    moduleActif: Module?,
    onModule: (Module) -> Unit,
) {
    // Because heightIn(min = maxHeight) follows verticalScroll, the column is at least as tall as
    // the enclosing box. SpaceEvenly spreads the tiles over that height when they fit, and
    // scrolling takes over when they do not.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .heightIn(min = maxHeight)
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Tiles follow the declaration order of Module.entries. Each click lambda is remembered
        // per onModule and module pair, so it stays the same across recompositions unless either
        // changes.
        Module.entries.filter { it != Module.ACCUEIL }.forEach { m ->
            TuileModule(
                m = m,
                actif = m == moduleActif,
                onClick = remember(onModule, m) { { onModule(m) } },
            )
        }
    }
}

/*
 * Builds the avatar dropdown as one fixed-width column that stacks the header, a three-way theme
 * selector, the Gmail section and an optional version section, separated by thin rules. The theme
 * hint reads Apparence.choix, so it follows whichever option is currently chosen. The caller owns
 * the ouvert state, and this code only ever sets it to false, through the callback handed to
 * SectionVersion.
 */
// Contenu du menu déroulant de l'avatar : nom de l'utilisateur, choix du thème,
// compte Gmail et section des mises à jour.
@Composable
private fun ColumnScope.AvatarParametresContenu(
    utilisateur: String,
    misesAJour: MisesAJour?,
    ouvert: androidx.compose.runtime.MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.width(260.dp).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A blank or whitespace-only name falls back to "Utilisateur", so the header never renders
        // empty.
        Text(utilisateur.ifBlank { "Utilisateur" }, color = Pro.texte, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text("Paramètres de ce poste", color = Pro.discret, fontSize = 12.sp)
        Spacer(Modifier.height(12.dp)); Box(Modifier.fillMaxWidth().height(1.dp).background(Pro.bordure)); Spacer(Modifier.height(12.dp))

        Text("Apparence", color = Pro.texte2, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        // The rounded surface3 background with 3 dp padding and 3 dp spacing makes the options
        // look inset, like a segmented control.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Pro.surface3).padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // Each option gets weight(1f), so the three share the 228 dp inner width equally; the
            // list order sets their left-to-right order.
            listOf(
                ChoixTheme.CLAIR to Icons.Filled.LightMode,
                ChoixTheme.SOMBRE to Icons.Filled.DarkMode,
                ChoixTheme.AUTO to Icons.Filled.BrightnessAuto,
            ).forEach { (choix, icone) -> OptionTheme(choix, icone, Modifier.weight(1f)) }
        }
        Spacer(Modifier.height(6.dp))
        // AUTO shows the system-following hint, while CLAIR or SOMBRE shows the "remembered on
        // this station" note.
        Text(
            if (Apparence.choix == ChoixTheme.AUTO) "Suit le réglage clair / sombre du système" else "Mémorisé sur ce poste",
            color = Pro.discret, fontSize = 11.sp,
        )

        Spacer(Modifier.height(12.dp)); Box(Modifier.fillMaxWidth().height(1.dp).background(Pro.bordure)); Spacer(Modifier.height(12.dp))

        SectionGmail()

        // ── Mises à jour ─────────────────────────────────────────────
        // Masqué tant que misesAJour est null.
        if (misesAJour != null) {
            // The separator sits inside the null check, so no trailing rule is left when the
            // section is hidden.
            Spacer(Modifier.height(12.dp)); Box(Modifier.fillMaxWidth().height(1.dp).background(Pro.bordure)); Spacer(Modifier.height(12.dp))
            // If SectionVersion invokes this callback, it closes the dropdown by writing false
            // into the caller's ouvert state.
            SectionVersion(misesAJour) { ouvert.value = false }
        }
    }
}
