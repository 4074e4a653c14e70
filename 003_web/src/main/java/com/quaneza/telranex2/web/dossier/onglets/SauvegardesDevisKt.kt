/*
 * Helpers for the quote-saves tab. They provide a titled bordered block, thin read and write
 * wrappers over Compose state holders, the dispose body that saves the current Devis when the
 * screen is left, and the lazy-list content that shows one LigneSauvegarde row per save. The rows
 * share the choisie state: a row is marked chosen when its horodatage equals choisie.value, and
 * tapping it writes that horodatage back. Two saves with the same timestamp are therefore
 * highlighted together.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.model.MotifSauvegarde
import com.quaneza.telranex2.model.SauvegardeDevis
import com.quaneza.telranex2.web.theme.Pro

/**
 * Petit bloc encadré : titre, puis le contenu, dans une bordure arrondie.
 */
@Composable
internal fun Bloc(titre: String, contenu: @Composable () -> Unit) {
    val forme = RoundedCornerShape(12.dp)
    // The clip comes before the border so that both the content and the border follow the same 12
    // dp rounded shape. The padding comes last so it sits inside the border.
    Column(
        modifier = Modifier.fillMaxWidth().clip(forme).border(1.dp, Pro.bordure, forme).padding(12.dp)
    ) {
        Text(titre, color = Pro.texte, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        contenu()
    }
}

/** Lecture du devis courant suivi par la sauvegarde auto. */
private fun rememberSauvegardeAutoCourant(courant: State<Devis>): Devis = courant.value

/** Lecture de la dernière version enregistrée suivie par la sauvegarde auto. */
private fun rememberSauvegardeAutoDernierEnregistre(dernierEnregistre: State<Devis>): Devis =
    dernierEnregistre.value

/** Lecture de l'instant courant mémorisé par l'indicateur. */
private fun indicateurSauvegardeMtn(mtn: MutableLongState): Long = mtn.longValue

/** Mise à jour de l'instant courant mémorisé par l'indicateur. */
private fun indicateurSauvegardeSetMtn(mtn: MutableLongState, valeur: Long) {
    mtn.longValue = valeur
}

/** Lecture de la sauvegarde choisie dans la fenêtre des sauvegardes. */
internal fun fenetreSauvegardesChoisie(choisie: MutableState<Long?>): Long? = choisie.value

/** Mise à jour de la sauvegarde choisie dans la fenêtre des sauvegardes. */
private fun fenetreSauvegardesSetChoisie(choisie: MutableState<Long?>, valeur: Long?) {
    choisie.value = valeur
}

/**
 * Corps du DisposableEffect de la sauvegarde auto : à la sortie, le devis courant est enregistré
 * s'il diffère de la dernière version enregistrée.
 */
private fun rememberSauvegardeAutoOnDispose(
    auto: SauvegardeAuto,
    dernierEnregistre: State<Devis>,
    courant: State<Devis>,
    scope: DisposableEffectScope,
): DisposableEffectResult =
    scope.onDispose {
        val devis = courant.value
        // Both states are read when the effect is disposed, so their latest values are compared,
        // not the values from when the effect started. The save only runs when Devis equality
        // reports a difference.
        if (devis != dernierEnregistre.value) auto.sauvegarder(devis, MotifSauvegarde.AUTO)
    }

/**
 * The key joins the save's horodatage with its index in the original list, so saves that share a
 * timestamp still get distinct keys. For example, horodatage 1700 at index 2 gives "1700-2".
 */
private fun fenetreSauvegardesKey(
    i: Int,
    s: IndexedValue<SauvegardeDevis>,
): Any = "${s.value.horodatage}-${s.index}"

/** Contenu de la LazyColumn de la fenêtre des sauvegardes : une ligne par sauvegarde. */
internal fun LazyListScope.fenetreSauvegardesListe(
    liste: List<IndexedValue<SauvegardeDevis>>,
    sauvegardes: List<SauvegardeDevis>,
    mtn: Long,
    choisie: MutableState<Long?>,
) {
    // The previous save is looked up by s.index in sauvegardes, not in liste, so each row is
    // compared with the save made just before it wherever it appears in liste.
    itemsIndexed(liste, key = ::fenetreSauvegardesKey) { _, s ->
        val sauvegarde = s.value
        LigneSauvegarde(
            s = sauvegarde,
            precedente = sauvegardes.getOrNull(s.index - 1)?.devis,
            mtn = mtn,
            choisie = choisie.value == sauvegarde.horodatage,
            onClick = { choisie.value = sauvegarde.horodatage },
        )
    }
}
