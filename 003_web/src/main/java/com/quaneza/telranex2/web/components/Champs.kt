/*
 * Composition locals for an optional field border colour and section background colour, both null
 * unless a provider sets them.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.theme.VColors

/*
 * Draws a rounded, bordered input frame with an optional small label set into its top border, for
 * the form fields of the web components. CadreChamp works out the border colour in order: an
 * explicit tint from the caller, then LocalBordureChamps, then VColors.bordure. On focus it
 * animates that colour to blue and thickens the border from 1.dp to 2.dp. The caller's content
 * goes in a panel-coloured inner box, and the label is drawn over it. Three composition locals let
 * a surrounding section tighten the fields, tint their borders or match the label background
 * without passing parameters down.
 */
/**
 * Both clip and border use this one shape, so the panel background cannot show past the 6.dp
 * rounded border corners.
 */
private val ChampForme = RoundedCornerShape(6.dp)

/** Vrai quand les champs doivent être un peu moins hauts. */
val LocalChampsSerres: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/** Couleur de bordure imposée par le contexte, utilisée si l'appelant garde la bordure par défaut. */
val LocalBordureChamps: ProvidableCompositionLocal<Color?> = compositionLocalOf { null }

/** Couleur du fond de la section englobante, reprise derrière le libellé. */
val LocalFondSection: ProvidableCompositionLocal<Color?> = compositionLocalOf { null }

/**
 * Cadre d'un champ : bordure + fond panneau + libellé; focus = bordure bleue.
 */
@Composable
fun CadreChamp(libelle: String?,
                 focus: Boolean = false,
                 modifier: Modifier = Modifier,
                 hauteurMin: Dp = 36.dp,
                 alignement: Alignment = Alignment.CenterStart,
                 bordure: Color = VColors.bordure,
                 actif: Boolean = true,
                 remplir: Boolean = false,
                 compact: Boolean = false,
                 contenu: @Composable BoxScope.() -> Unit) {
    // La bordure de CadreChamp : on consulte le contexte LocalBordureChamps
    // si l'appelant n'a pas fourni une teinte explicite (≠ défaut).
    val bordureEffective = if (bordure == VColors.bordure) (LocalBordureChamps.current ?: bordure) else bordure
    // The fallback applies whenever bordure equals VColors.bordure, so a caller who passes that
    // exact colour explicitly still gets the context colour.
    val couleurBord by animateColorAsState(if (focus) VColors.bleu else bordureEffective)
    // When serre is on and compact is off, the minimum height drops by 4.dp and the vertical
    // padding by 2.dp. For example, a labelled field with hauteurMin 36.dp gets a minimum of 32.dp
    // and 7.dp padding instead of 9.dp. Compact mode keeps its fixed 3.dp vertical padding and its
    // full minimum height.
    val serre = LocalChampsSerres.current

    // `actif = false` atténue le champ par l'alpha du conteneur (0.8).
    // L'assombrissement est fixe, non animé.
    val outerModifier = modifier
        // Alpha du conteneur (atténue contenu + bordure/libellé)
        .alpha(if (actif) 1f else 0.8f)
        // remplir : le champ s'étire à la hauteur du conteneur parent. Ne change
        // rien par défaut (`remplir = false` garde la hauteur naturelle).
        .then(if (remplir) Modifier.fillMaxHeight() else Modifier)

    // The panel is composed before the label, so the label is drawn over the border. With a label,
    // the panel starts 8.dp lower. At the default font scale, 8.dp is half the label's 16.sp line
    // height, so the border runs through the label's middle. There the gradient's 0.5 stop changes
    // from the section colour to the panel colour.
    Box(modifier = outerModifier) {
        // Le fond est porté par le Modifier.background ci-dessous (couleur unie
        // panneau) ; le bleu focus vient de la bordure.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = if (libelle != null) 8.dp else 0.dp)
            .heightIn(min =
                // serré : contrôles un peu moins hauts, sauf en mode compact.
                if (serre && !compact) hauteurMin - 4.dp else hauteurMin)
            // remplir : la Box intérieure s'étire sur toute la hauteur.
            .then(if (remplir) Modifier.fillMaxHeight() else Modifier)
            .clip(ChampForme)
            .background(VColors.panneau)
            .border(if (focus) 2.dp else 1.dp, couleurBord, ChampForme)
            .padding(horizontal = if (compact) 8.dp else 12.dp,
                vertical = if (compact) 3.dp
                    else (if (libelle != null) 9.dp else 7.dp) - (if (serre) 2.dp else 0.dp)),
        contentAlignment = alignement) { contenu() }
        // Le libellé chevauche la bordure haute ; son fond est un DÉGRADÉ VERTICAL :
        // couleur du fond de section en haut, couleur panneau en bas.
        if (libelle != null) Text(
            text = libelle,
            modifier = Modifier
                .padding(start = 8.dp)
                .background(
                    brush = Brush.verticalGradient(
                        // Transition nette à mi-hauteur : 0.5f = centre du libellé,
                        // qui se superpose à la bordure.
                        colorStops = arrayOf(
                            0f to (LocalFondSection.current ?: VColors.panneau),
                            0.5f to (LocalFondSection.current ?: VColors.panneau),
                            0.5f to VColors.panneau,
                            1f to VColors.panneau
                        )
                    )
                )
                .padding(horizontal = 4.dp),
            color = if (focus) VColors.bleu else VColors.encreDouce,
            fontSize = 12.sp, fontWeight = if (focus) FontWeight.SemiBold else FontWeight.Normal,
            lineHeight = 16.sp, maxLines = 1)
    }
}

/*
 * Provides two Compose text inputs: a styled field and a decimal field built on top of it. The
 * styled field draws either a plain rounded box or a framed box with a small label beneath the
 * input and an underline at the bottom, and its focus state drives border, label and underline
 * colours. The decimal field holds its own text state and filters every edit down to digits and
 * one point (a comma counts as the point) before reporting the parsed number. It rewrites its text from the incoming value only
 * when that value differs from what the current text parses to.
 */
/**
 * Champ de texte brandé TELRANEX. Par défaut le texte s'aligne au début.
 * [libelle] dessine le champ façon Odoo
 * (cadre, libellé flottant en haut, souligné bleu au focus) ; [remplir] lui fait occuper la largeur.
 */
@Composable
fun VChamp(
    valeur: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    lignes: Int = 1,
    alignement: TextAlign = TextAlign.Start,
    gras: Boolean = false,
    actif: Boolean = true,
    bordure: Color = VColors.bordure,
    libelle: String? = null,
    remplir: Boolean = false,
    /** Densité réduite. */
    compact: Boolean = false,
    /** Couleur du texte — défaut = la valeur d'origine du style (rien ne change). */
    couleurTexte: Color = Color.Unspecified,
    /** Graisse explicite — prime sur [gras] quand elle est fournie. */
    graisse: FontWeight? = null,
    /** Présentation du texte saisi (masque), sans changer la valeur transmise. */
    transformation: VisualTransformation = VisualTransformation.None,
) {
    // This source is also passed to BasicTextField as its interaction source, so focus changes
    // recompose the decoration.
    val interaction = remember { MutableInteractionSource() }
    val focus by interaction.collectIsFocusedAsState()

    val baseStyle = LocalTextStyle.current
    // An explicit graisse always wins; otherwise gras picks SemiBold and anything else gives
    // Normal.
    var style = baseStyle.copy(fontWeight = graisse ?: if (gras) FontWeight.SemiBold else FontWeight.Normal, textAlign = alignement)
    if (compact) style = style.copy(fontSize = 13.sp) // densité réduite
    if (couleurTexte != Color.Unspecified) style = style.copy(color = couleurTexte)

    // Compact gives 28dp whatever lignes is, a single line gives 36dp, and more lines give 20dp
    // each plus 16, so 3 lines give 76dp; only the unlabelled box uses this.
    val hauteurMin = if (compact) 28.dp else if (lignes <= 1) 36.dp else (20 * lignes + 16).dp

    BasicTextField(
        value = valeur,
        onValueChange = onChange,
        modifier = modifier,
        enabled = actif,
        readOnly = false,
        textStyle = style,
        singleLine = lignes <= 1,
        minLines = lignes,
        interactionSource = interaction,
        visualTransformation = transformation,
        cursorBrush = SolidColor(VColors.bleu),
        decorationBox = { inner ->
            if (libelle == null) {
                // Champ nu (formes historiques, tables) : cadre bleu clair + underline au focus.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = hauteurMin)
                        .background(VColors.champFond, RoundedCornerShape(6.dp))
                        .border(if (focus) 1.3.dp else 1.dp, if (focus) VColors.bleu else bordure, RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 7.dp),
                    contentAlignment = Alignment.CenterStart,
                ) { inner() }
            } else {
                // Champ style Odoo : cadre arrondi, libellé flottant en haut, souligné bleu au focus.
                val width = if (remplir) Modifier.fillMaxWidth() else Modifier
                // The outer column carries the frame and fills the width only when remplir is set.
                Column(
                    width
                        .background(VColors.fond, RoundedCornerShape(6.dp))
                        .border(1.dp, bordure, RoundedCornerShape(6.dp)),
                ) {
                    Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
                        // Start alignment keeps the text vertically centred at the start; any
                        // other alignment pins it to the bottom centre.
                        Box(Modifier.fillMaxWidth(), contentAlignment = if (alignement == TextAlign.Start) Alignment.CenterStart else Alignment.BottomCenter) { inner() }
                        Text(libelle, color = if (focus) VColors.bleu else VColors.encreDouce, fontWeight = FontWeight.SemiBold, fontSize = 11.sp, letterSpacing = 0.5.sp, lineHeight = 13.sp)
                    }
                    // The underline thickens from 1dp to 2dp and turns blue while focused.
                    Box(Modifier.fillMaxWidth().height(if (focus) 2.dp else 1.dp).background(if (focus) VColors.bleu else VColors.bordure))
                }
            }
        },
    )
}

/**
 * Champ décimal bâti sur [VChamp]. Le texte saisi est tenu à part et réécrit depuis [valeur]
 * (formaté par [formatDecimal]) quand celle-ci change d'ailleurs. Sans [libelle], le texte est centré.
 */
@Composable
fun VChampDecimal(
    valeur: Double?,
    onChange: (Double?) -> Unit,
    modifier: Modifier = Modifier,
    decimales: Int = 2,
    actif: Boolean = true,
    libelle: String? = null,
    /** Densité réduite. */
    compact: Boolean = false,
) {
    // Without a key, this initial text is computed once; later outside changes arrive only through
    // the effect below.
    val texte = remember { mutableStateOf(formatDecimal(valeur, decimales)) }
    // Réécrit le champ quand la valeur change de part ailleurs.
    LaunchedEffect(valeur) {
        // When the current text already parses to the new value, the user's typed form is kept
        // instead of being reformatted.
        if (parseDecimal(texte.value) != valeur) texte.value = formatDecimal(valeur, decimales)
    }
    // Keyed on onChange so that a new callback rebuilds the handler instead of calling a stale
    // one.
    val onValueChange = remember(onChange) {
        { saisie: String ->
            // Filtre : chiffres + un seul « . » ou « , » (anti-parasites), la virgule que
            // formatDecimal affiche comprise.
            val propre = StringBuilder()
            var pointVu = false
            for (c in saisie) {
                when {
                    c in '0'..'9' -> propre.append(c)
                    // Only the first point or comma is kept, as a point, and every other
                    // character is dropped, so "1a2,3.4" becomes "12.34".
                    (c == '.' || c == ',') && !pointVu -> { pointVu = true; propre.append('.') }
                }
            }
            // Because propre holds at most one point, splitting and rejoining preserves it, so
            // ".5" gives an empty integer part and s ".5".
            val entier = propre.toString().substringBefore('.')
            val apres = propre.toString().substringAfter('.', "")
            val s = if (pointVu) "$entier.$apres" else entier
            // If filtering leaves the text unchanged, for example when only a letter was typed,
            // neither the state nor onChange is touched, and the field keeps showing the old text.
            if (s != texte.value) { texte.value = s; onChange(parseDecimal(s)) }
        }
    }
    // The text is centred when there is no label and aligned to the start when there is one.
    VChamp(
        valeur = texte.value,
        onChange = onValueChange,
        modifier = modifier,
        alignement = if (libelle != null) TextAlign.Start else TextAlign.Center,
        actif = actif,
        libelle = libelle,
        compact = compact,
    )
}

/*
 * Two Compose fields built on VChamp. The money field keeps its own raw text while focused and
 * shows formatMonetaire(valeur) otherwise. The time field filters each keystroke through
 * heureMasquee and normalizes the value on blur. Each field tracks focus in remembered state: its
 * onFocusChanged handler writes it and its other callbacks read it.
 */
/**
 * Champ monétaire : valeur Double? éditée en texte brut à 2 décimales pendant le focus,
 * affichée au format monétaire hors focus. Alignement à droite.
 * Le texte brut (`texte`) n'est resynchronisé depuis la valeur externe que lorsque
 * celle-ci ne correspond plus à ce qui est saisi.
 */
@Composable
fun VChampMonetaire(
    valeur: Double?,
    onChange: (Double?) -> Unit,
    modifier: Modifier = Modifier,
    actif: Boolean = true,
    libelle: String? = null,
    compact: Boolean = false,
) {
    val focused = remember { mutableStateOf(false) }
    val texte = remember { mutableStateOf(formatDecimal(valeur, 2)) }

    LaunchedEffect(valeur) {
        // Parsed values are compared rather than strings, so a partial entry such as "12.5" is not
        // overwritten by "12.50" when the parent echoes back 12.5.
        if (parseDecimal(texte.value) != valeur) texte.value = formatDecimal(valeur, 2)
    }

    VChamp(
        valeur = if (focused.value) texte.value else formatMonetaire(valeur),
        onChange = remember(onChange) {
            { saisie: String ->
                texte.value = saisie
                // Only edits made while focused reach the parent.
                if (focused.value) onChange(parseDecimal(saisie))
            }
        },
        modifier = modifier.onFocusChanged(
            remember(valeur) {
                { f: FocusState ->
                    if (f.isFocused) {
                        focused.value = true
                        // Gaining focus drops any stale raw text and restarts from the current
                        // value.
                        texte.value = formatDecimal(valeur, 2)
                    } else {
                        focused.value = false
                        val v = parseDecimal(texte.value)
                        // Blur only reformats the local text. The parent already holds the value
                        // parsed at the last keystroke.
                        texte.value = formatDecimal(v, 2)
                    }
                }
            }
        ),
        alignement = TextAlign.End,
        actif = actif,
        libelle = libelle,
        compact = compact,
    )
}

/**
 * Champ d'heure au format « HH:mm », centré. La saisie passe par un masque ;
 * à la perte de focus, la valeur est normalisée si elle diffère.
 */
@Composable
fun VChampHeure(
    valeur: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    actif: Boolean = true,
    libelle: String? = null,
    compact: Boolean = false,
) {
    val focused = remember { mutableStateOf(false) }
    // A keystroke is dropped when heureMasquee returns null, so valeur stays as it was.
    VChamp(
        valeur = valeur,
        onChange = remember(onChange) {
            { saisie: String ->
                heureMasquee(saisie)?.let(onChange)
            }
        },
        modifier = modifier.onFocusChanged(
            remember(valeur, onChange) {
                { f: FocusState ->
                    when {
                        f.isFocused -> focused.value = true
                        else -> {
                            focused.value = false
                            // An empty field stays empty on blur.
                            if (valeur.isNotEmpty()) {
                                val fmt = heureMasquee(valeur)
                                // normaliserHeure pads the masked value, so "9:30" becomes "09:30"
                                // and a bare "9" becomes "09:00".
                                val h = fmt?.let { normaliserHeure(it) } ?: "00:00"
                                // The update is sent only when the mask accepts the value and
                                // normalising changed it.
                                if (fmt != null && h != valeur) onChange(h)
                            }
                        }
                    }
                }
            }
        ),
        alignement = TextAlign.Center,
        actif = actif,
        libelle = libelle,
        compact = compact,
    )
}

/**
 * Masque de frappe d'une heure : chiffres et un seul « : » ; sans « : », il est posé après deux
 * chiffres (« 093 » → « 09:3 »). Null refuse la frappe : autre caractère, second « : », plus de
 * deux chiffres d'un côté.
 */
internal fun heureMasquee(saisie: String): String? {
    if (!saisie.all { it.isDigit() || it == ':' } || saisie.count { it == ':' } > 1) return null
    if (':' in saisie) {
        return saisie.takeIf { saisie.substringBefore(':').length <= 2 && saisie.substringAfter(':').length <= 2 }
    }
    if (saisie.length > 4) return null
    return if (saisie.length > 2) saisie.take(2) + ":" + saisie.drop(2) else saisie
}

/*
 * Wraps the shared VChamp text field for two typed inputs, an optional integer and a date,
 * aligning labelled fields to the start and unlabelled ones to the centre. The parent's value is
 * shown as text, and each edit is parsed back before calling onChange.
 */
/**
 * Input is trimmed, and blank or non-numeric text yields null: " 42 " gives 42, while "" or "4a"
 * gives null.
 */
@Composable
fun VChampEntier(
    valeur: Int?,
    onChange: (Int?) -> Unit,
    modifier: Modifier = Modifier,
    actif: Boolean = true,
    libelle: String? = null,
) {
    val texte = valeur?.toString().orEmpty()
    VChamp(
        valeur = texte,
        onChange = { s -> onChange(s.trim().takeIf { it.isNotEmpty() }?.toIntOrNull()) },
        modifier = modifier,
        actif = actif,
        libelle = libelle,
        alignement = if (libelle != null) TextAlign.Start else TextAlign.Center,
    )
}

/**
 * Champ date : saisie au format JJ/MM/AAAA, transmise au parent en
 * ISO `AAAA-MM-JJ`.
 */
@Composable
fun VChampDate(
    iso: String,                       // "AAAA-MM-JJ" (ou vide/partiel)
    onChange: (String) -> Unit,        // renvoie l'ISO, ou "" si invalide
    modifier: Modifier = Modifier,
    libelle: String? = null,
) {
    // Typed digits are held locally across recompositions, because while a date is incomplete the
    // parent receives "" and could not redisplay them. The « / » are only drawn by the mask, so the
    // caret follows the digits as they are typed.
    var texte by remember { mutableStateOf(isoVersFr(iso).filter { it.isDigit() }) }
    // Runs whenever iso changes, so the text is reset only when it no longer converts to that
    // value.
    LaunchedEffect(iso) {
        // Le parent peut remplacer la date : on recale
        // l'affichage si la saisie locale ne la représente plus.
        if ((frVersIso(libelleJjMmAaaa(texte)) ?: "") != iso) texte = isoVersFr(iso).filter { it.isDigit() }
    }
    // Only a converted result of exactly ten characters is forwarded, so a partial entry such as
    // "12/0" sends "".
    VChamp(
        valeur = texte,
        onChange = { s ->
            texte = s.filter { it.isDigit() }.take(8)
            val sortie = frVersIso(libelleJjMmAaaa(texte))
            onChange(if (sortie?.length == 10) sortie else "")
        },
        libelle = libelle,
        modifier = modifier,
        alignement = if (libelle != null) TextAlign.Start else TextAlign.Center,
        transformation = masqueJjMmAaaa,
    )
}

/** Affiche les chiffres saisis sous le masque JJ/MM/AAAA ; les « / » ne comptent pas dans la position du curseur. */
private val masqueJjMmAaaa = VisualTransformation { t ->
    TransformedText(AnnotatedString(libelleJjMmAaaa(t.text)), object : OffsetMapping {
        override fun originalToTransformed(offset: Int) = offset + (if (offset > 2) 1 else 0) + (if (offset > 4) 1 else 0)
        override fun transformedToOriginal(offset: Int) = offset - (if (offset > 2) 1 else 0) - (if (offset > 5) 1 else 0)
    })
}

/** Masque de frappe JJ/MM/AAAA : les chiffres saisis (8 au plus), « / » posé après le jour et le mois. */
internal fun libelleJjMmAaaa(s: String): String {
    val chiffres = s.filter { it.isDigit() }.take(8)
    return buildString {
        chiffres.forEachIndexed { i, c -> if (i == 2 || i == 4) append('/'); append(c) }
    }
}

/*
 * A two-state pill toggle in which a colored thumb slides between two labeled segments, animating
 * its offset and color whenever droiteActive changes. A tap only reports a side through onChange;
 * the caller owns the state and must pass the new value back before the thumb moves. With actif
 * false the control is dimmed and taps are ignored.
 */
/**
 * Segment width defaults to 50.dp when both labels have at most four characters and to 74.dp
 * otherwise; "NON"/"OUI" gives 50.dp.
 */
@Composable
fun VInterrupteur(
    droiteActive: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    gauche: String = "NON",
    droite: String = "OUI",
    couleurGauche: Color = VColors.rougeVif,
    couleurDroite: Color = VColors.vertControle,
    actif: Boolean = true,
    largeurSegment: Dp = if (gauche.length <= 4 && droite.length <= 4) 50.dp else 74.dp,
) {
    // Largeur d'UN segment ; le rail = deux segments.
    val decalage by animateDpAsState(if (droiteActive) largeurSegment else 0.dp, spring(dampingRatio = 0.7f))
    // The color uses the default animation spec, while the offset above uses the damped spring.
    val couleur by animateColorAsState(if (droiteActive) couleurDroite else couleurGauche)
    // The total width is two segments plus 6.dp, which offsets the 3.dp padding on each side so
    // the segments fill the inner area exactly. For example, 50.dp segments give a 106.dp rail.
    Box(
        modifier
            .width(largeurSegment * 2 + 6.dp).height(32.dp).alpha(if (actif) 1f else 0.75f)
            .clip(CircleShape).background(VColors.fond).border(1.dp, VColors.bordure, CircleShape)
            .padding(3.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The thumb is drawn before the Row so the labels render on top of it.
        Box(Modifier.offset(x = decalage).width(largeurSegment).fillMaxHeight().clip(CircleShape).background(couleur))
        Row(Modifier.fillMaxSize()) {
            // Each label is paired with the droiteActive value it selects. Tapping the side that
            // is already selected still calls onChange with the same value.
            listOf(gauche to false, droite to true).forEach { (txt, cote) ->
                val sel = droiteActive == cote
                // Non cliquable si le toggle est inactif.
                Box(Modifier.width(largeurSegment).fillMaxHeight().clip(CircleShape).clickable(enabled = actif, onClick = { onChange(cote) }), contentAlignment = Alignment.Center) {
                    // The selected label is white over the thumb.
                    Text(txt, color = if (sel) Color.White else VColors.encreDouce,
                        fontSize = 12.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium)
                }
            }
        }
    }
}

/*
 * Draws a stateless labelled checkbox row whose caller owns the checked value: a tap only asks the
 * caller for the opposite value through onChange, and the box redraws from the coche it is given
 * next.
 */
// Checkbox with a label; the box background animates between checked and unchecked colours.
@Composable
fun VCase(
    coche: Boolean,
    onChange: (Boolean) -> Unit,
    libelle: String,
    modifier: Modifier = Modifier,
    couleurLibelle: Color = VColors.encre,
    actif: Boolean = true,
) {
    // Animates toward the new target whenever coche changes, so the fill fades between panneau and
    // bleu instead of jumping.
    val fond by animateColorAsState(if (coche) VColors.bleu else VColors.panneau)
    // The whole row is the tap target; when actif is false it is dimmed to 0.75 alpha and clicks
    // are disabled, so onChange never fires. The remembered lambda is rebuilt when coche or
    // onChange changes, so coche=true always sends onChange(false).
    Row(
        modifier
            .alpha(if (actif) 1f else 0.75f)
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = actif, onClick = remember(coche, onChange) { { onChange(!coche) } })
            .padding(horizontal = 4.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val taille = 20.dp
        // One shape shared by clip and border keeps the outline on the same rounded corners.
        val forme = RoundedCornerShape(6.dp)
        // When checked, the border matches the bleu fill so the box looks solid; unchecked shows a
        // bordure outline over panneau.
        Box(
            modifier = Modifier
                .size(taille)
                .clip(forme)
                .background(fond)
                .border(1.dp, if (coche) VColors.bleu else VColors.bordure, forme),
            contentAlignment = Alignment.Center,
        ) {
            // A 14dp icon centred in the 20dp box leaves 3dp on each side.
            if (coche) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = Color.White,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // The label is dimmed only through the row's alpha.
        Text(libelle, color = couleurLibelle)
    }
}

/*
 * Supplies small Compose pieces for field layouts: a fixed-width label, a row pairing that label
 * with caller content, and a rounded icon badge. LigneChamp places a Libelle before its content,
 * so rows sharing one label width line up as a column.
 */
/**
 * The caller's modifier comes before the fixed width, so the label always takes exactly that
 * width.
 */
@Composable
fun Libelle(texte: String, largeur: Dp, modifier: Modifier = Modifier, gras: Boolean = false, couleur: Color = VColors.encreDouce) {
    Text(
        text = texte,
        modifier = modifier.width(largeur),
        color = couleur,
        fontWeight = if (gras) FontWeight.Bold else FontWeight.Normal
    )
}

@Composable
fun LigneChamp(
    libelle: String,
    largeurLibelle: Dp = 160.dp,
    modifier: Modifier = Modifier,
    contenu: @Composable RowScope.() -> Unit
) {
    Row(
        modifier = modifier.padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Libelle(texte = libelle, largeur = largeurLibelle)
        // The content runs in RowScope after the label, so it can use weight to fill the remaining
        // width.
        contenu()
    }
}

/** Pastille d'icône, pleine ou en fond atténué de la couleur fournie. */
@Composable
fun Pastille(icone: ImageVector, couleur: Color, taille: Dp = 34.dp, plein: Boolean = false) {
    Box(
        modifier = Modifier
            .size(taille)
            .clip(RoundedCornerShape(taille / 4))
            .background(if (plein) couleur else couleur.copy(alpha = 0.09f)),
        contentAlignment = Alignment.Center
    ) {
        // The icon takes 55% of the badge, so 34dp gives 18.7dp. It has no content description, so
        // accessibility services announce nothing for it.
        Icon(
            icone, null, modifier = Modifier.size(taille * 0.55f),
            tint = if (plein) Color.White else couleur
        )
    }
}

/*
 * Draws a rounded, shadowed, bordered panel with an optional header row (Pastille icon, title,
 * trailing slot) that always stays visible, and a body that expands or collapses. The active flag
 * drives everything at once: it animates the border tint, mutes the icon and title colors, and
 * shows or hides the body.
 */
/**
 * Section bordée avec titre optionnel + en-tête optionnel à droite.
 */
@Composable
fun VSection(
    titre: String? = null,
    modifier: Modifier = Modifier,
    icone: ImageVector? = null,
    accent: Color = VColors.bleu,
    active: Boolean = true,
    entete: (@Composable RowScope.() -> Unit)? = null,
    fond: Color = VColors.panneau,
    contenu: @Composable ColumnScope.() -> Unit,
) {
    // The border color animates instead of jumping when active changes, moving between the accent
    // at 40% alpha and the neutral Bordure color.
    val bord by animateColorAsState(
        if (active) accent.copy(alpha = 0.4f) else VColors.bordure,
    )
    // One shape is shared by the shadow, clip and border, so all three follow the same 12dp
    // corners.
    val forme = RoundedCornerShape(12.dp)

    // The shadow comes before the clip so it is not cut off, and the background comes after it so
    // the fill keeps the rounded corners. The padding comes last so it insets only the content.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(1.dp, forme)
            .clip(forme)
            .background(fond)
            .border(1.dp, bord, forme)
            .padding(14.dp),
    ) {
        // The row is emitted only when at least one header part is given. With all three null, the
        // panel starts directly with the body.
        if (titre != null || entete != null || icone != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (icone != null) {
                    // An inactive section passes gray here instead of the accent.
                    Pastille(icone, couleur = if (active) accent else VColors.gris)
                    Spacer(Modifier.width(12.dp))
                }
                if (titre != null) {
                    Text(
                        text = titre,
                        color = if (active) VColors.encre else VColors.encreDouce,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(end = 16.dp),
                    )
                }
                if (entete != null) entete()
            }
        }

        // When active is false, the body shrinks and fades out, then leaves composition, while the
        // header row above stays visible.
        AnimatedVisibility(
            visible = active,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut(),
        ) {
            vSectionContent(fond, titre, entete, contenu)
        }
    }
}

/*
 * Two stateless Compose helpers: a bold 15sp block title whose colour defaults to VColors.encre,
 * and a pill badge that derives its fill, border, text and optional icon colours from one colour.
 * Each helper applies the caller's Modifier before its own styling.
 */
/**
 * The caller's modifier goes straight to the Text, so any spacing or alignment comes from the call
 * site.
 */
@Composable
fun TitreBloc(
    texte: String,
    modifier: Modifier = Modifier,
    couleur: Color = VColors.encre
) {
    Text(
        text = texte,
        color = couleur,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        modifier = modifier
    )
}

// ════════════════════════════════════════════════════════════════════════════════
// PUCE (badge arrondi)
// ════════════════════════════════════════════════════════════════════════════════

@Composable
fun Puce(
    texte: String,
    couleur: Color,
    modifier: Modifier = Modifier,
    icone: ImageVector? = null
) {
    // Order matters: clip precedes background so the fill is rounded, and padding comes last so it
    // sits inside the border. With one colour, the fill is drawn at 8% alpha and the outline at
    // 30%.
    Row(
        modifier = modifier
            .clip(androidx.compose.foundation.shape.CircleShape)
            .background(couleur.copy(alpha = 0.08f))
            .border(1.dp, couleur.copy(alpha = 0.3f), androidx.compose.foundation.shape.CircleShape)
            .padding(horizontal = 10.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no icon, the spacer is skipped too, so the text starts flush at the padding.
        if (icone != null) {
            // A null content description leaves the text to convey the badge's meaning.
            Icon(icone, null, Modifier.size(14.dp), tint = couleur)
            Spacer(Modifier.width(4.dp))
        }
        Text(texte, color = couleur, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/*
 * Lays out a section's content in a top-aligned, start-aligned column, and makes a background
 * color available to everything composed inside it. vSectionContent provides that color through a
 * composition local, then hands off to vSectionBody, which sets the top padding.
 */
@Composable
private fun vSectionBody(
    titre: String?,
    entete: (@Composable RowScope.() -> Unit)?,
    contenu: @Composable ColumnScope.() -> Unit
) {
    // For example, titre = "A" with entete = null gives a 12.dp top inset, while both null gives
    // 0.dp.
    Column(
        // Leave a gap above the content only when a title or header is shown
        modifier = Modifier.padding(
            start = 0.dp,
            top = if (titre != null || entete != null) 12.dp else 0.dp,
            end = 0.dp,
            bottom = 0.dp
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        contenu()
    }
}

@Composable
private fun AnimatedVisibilityScope.vSectionContent(
    fond: Color,
    titre: String?,
    entete: (@Composable RowScope.() -> Unit)?,
    contenu: @Composable ColumnScope.() -> Unit
) {
    // Descendants read this color from LocalFondSection, and readers recompose when fond changes.
    CompositionLocalProvider(LocalFondSection provides fond) {
        vSectionBody(titre, entete, contenu)
    }
}

