/*
 * Provides two Compose text inputs: a styled field and a decimal field built on top of it. The
 * styled field draws either a plain rounded box or a framed box with a small label beneath the
 * input and an underline at the bottom, and its focus state drives border, label and underline
 * colours. The decimal field holds its own text state and filters every edit down to digits and
 * one point before reporting the parsed number. It rewrites its text from the incoming value only
 * when that value differs from what the current text parses to.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.theme.VColors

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
        cursorBrush = SolidColor(VColors.bleu),
        decorationBox = { inner ->
            if (libelle == null) {
                // Champ nu (formes historiques, tables) : cadre bleu clair + underline au focus.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = hauteurMin)
                        .background(VColors.fondSaisie, RoundedCornerShape(6.dp))
                        .border(if (focus) 1.3.dp else 1.dp, if (focus) VColors.bleuMoyen else bordure, RoundedCornerShape(6.dp))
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
                        .border(1.dp, VColors.bordure, RoundedCornerShape(6.dp)),
                ) {
                    Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
                        // Start alignment keeps the text vertically centred at the start; any
                        // other alignment pins it to the bottom centre.
                        Box(Modifier.fillMaxWidth(), contentAlignment = if (alignement == TextAlign.Start) Alignment.CenterStart else Alignment.BottomCenter) { inner() }
                        Text(libelle, color = if (focus) VColors.bleu else VColors.grisDoux, fontWeight = FontWeight.SemiBold, fontSize = 11.sp, letterSpacing = 0.5.sp, lineHeight = 13.sp)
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
    onChange: (Double) -> Unit,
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
            // Filtre : chiffres + un seul « . » (anti-parasites).
            val propre = StringBuilder()
            var pointVu = false
            for (c in saisie) {
                when {
                    c in '0'..'9' -> propre.append(c)
                    // Only the first point is kept, and every other character is dropped, so
                    // "1a2.3.4" becomes "12.34".
                    c == '.' && !pointVu -> { pointVu = true; propre.append('.') }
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
