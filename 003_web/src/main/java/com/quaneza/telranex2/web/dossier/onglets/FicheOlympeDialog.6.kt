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
    BoxWithConstraints(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            ficheOlympeFormDate(d, Modifier.fillMaxWidth())
            ficheOlympeFormImputation(!lectureSeule, d, Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun ficheOlympeFormDate(d: MutableState<FicheOlympe>, modifier: Modifier) {
    // The callback is remembered per state object, so VChampDate receives the same lambda on every
    // recomposition.
    val onValeur = remember(d) { { v: String -> d.value = d.value.copy(date = v) } }
    VChampDate(valeur = d.value.date, onValeur = onValeur, modifier = modifier, libelle = "Date")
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

// Mises à jour des champs référence et commentaire de la fiche.
private fun fosReference(d: MutableState<FicheOlympe>, v: String) { d.value = d.value.copy(reference = v) }

/**
 * Replaces the state with a copy whose commentaire is v and keeps the other edited fields.
 */
private fun fosCommentaire(d: MutableState<FicheOlympe>, v: String) { d.value = d.value.copy(commentaire = v) }
