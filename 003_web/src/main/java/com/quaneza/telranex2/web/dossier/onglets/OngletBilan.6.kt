/*
 * Builds the editing pieces of the bilan tab: thin composables around VChamp, VChampEntier and
 * VCase, plus private helpers that turn one entered value into a transform of BilanIntervention.
 * No helper changes state itself. Each one hands a function to onModifier, and the owner of the
 * state applies it to whatever value it holds at that moment. Nested records work the same way: a
 * Renforts or DocumentsTransmis transform is built in its cell, and modifyBilanRenforts lifts a
 * Renforts transform into a BilanIntervention one.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.telranex2.model.BilanIntervention
import com.quaneza.telranex2.model.DocumentsTransmis
import com.quaneza.telranex2.model.Renforts
import com.quaneza.telranex2.web.components.VCase
import com.quaneza.telranex2.web.components.VChamp
import com.quaneza.telranex2.web.components.VChampEntier
import kotlin.collections.toMutableList


@Composable
private fun RenfortsCellule(
    onModifier: ((Renforts) -> Renforts) -> Unit,
    libelle: String, valeur: Int, modif: (Int?) -> (Renforts) -> Renforts,
    mod: Modifier,
) {
    // Keyed on onModifier and modif, so the same callback object survives recomposition until
    // either one changes. A typed 3 becomes onModifier(modif(3)), and a null from VChampEntier
    // goes to modif as is.
    val maj = remember(onModifier, modif) {
        { v: Int? -> onModifier(modif(v)); Unit }
    }
    // The caller's mod comes first and the 3 dp vertical padding is appended after it.
    VChampEntier(
        valeur = valeur, onValeurChange = maj, libelle = libelle,
        modifier = mod.padding(vertical = 3.dp),
    )
}

@Composable
private fun DocumentsTransmisCase(
    onModifier: ((DocumentsTransmis) -> DocumentsTransmis) -> Unit,
    coche: Boolean, libelle: String, modif: (DocumentsTransmis, Boolean) -> DocumentsTransmis,
    mod: Modifier,
) {
    // The DocumentsTransmis given to modif is the one onModifier supplies when it runs the
    // transform, not one captured at click time; v is the new checked state.
    val maj = remember(onModifier, modif) {
        { v: Boolean -> onModifier { d -> modif(d, v) }; Unit }
    }
    // Unlike RenfortsCellule, no padding is added here, so mod is used unchanged.
    VCase(coche = coche, libelle = libelle, onCocheChange = maj, modifier = mod)
}

// Each copy helper builds an updated BilanIntervention for one form field; the matching
// modify helper hands that update to onModifier.
private fun copyBilanTexte(v: String, it: BilanIntervention) = it.copy(resume = v)

private fun modifyBilanTexte(onModifier: ((BilanIntervention) -> BilanIntervention) -> Unit, v: String) {
    onModifier { copyBilanTexte(v, it) }
}

private fun copyBilanBoolean(v: Boolean, it: BilanIntervention) = it.copy(attenteAccord = v)

private fun modifyBilanBoolean(onModifier: ((BilanIntervention) -> BilanIntervention) -> Unit, v: Boolean) {
    onModifier { copyBilanBoolean(v, it) }
}

private fun copyBilanBoolean2(v: Boolean, it: BilanIntervention) = it.copy(
    tempsVariable = v
)

private fun modifyBilanBoolean2(onModifier: ((BilanIntervention) -> BilanIntervention) -> Unit, v: Boolean) {
    onModifier { copyBilanBoolean2(v, it) }
}

/**
 * v may be null and is then stored as null in heures; no range check is made.
 */
private fun copyBilanEntier(v: Int?, it: BilanIntervention) = it.copy(heures = v)

private fun modifyBilanEntier(onModifier: ((BilanIntervention) -> BilanIntervention) -> Unit, v: Int?) {
    onModifier { copyBilanEntier(v, it) }
}

private fun copyBilanDecimal(v: Double?, it: BilanIntervention) = it.copy(rendement = v)

private fun modifyBilanDecimal(onModifier: ((BilanIntervention) -> BilanIntervention) -> Unit, v: Double?) {
    onModifier { copyBilanDecimal(v, it) }
}

private fun copyBilanTexte2(v: String, it: BilanIntervention) = it.copy(exploitePar = v)

private fun modifyBilanTexte2(onModifier: ((BilanIntervention) -> BilanIntervention) -> Unit, v: String) {
    onModifier { copyBilanTexte2(v, it) }
}

private fun copyBilanDecimal2(v: Double?, it: BilanIntervention) = it.copy(dureeGardeFin = v)

private fun modifyBilanDecimal2(onModifier: ((BilanIntervention) -> BilanIntervention) -> Unit, v: Double?) {
    onModifier { copyBilanDecimal2(v, it) }
}

/**
 * t runs on the current renforts and only that field is replaced. For example, if t changes one
 * count, every other BilanIntervention field keeps its value.
 */
private fun copyBilanRenforts(t: (Renforts) -> Renforts, it: BilanIntervention) = it.copy(renforts = t(it.renforts))

private fun modifyBilanRenforts(onModifier: ((BilanIntervention) -> BilanIntervention) -> Unit, t: (Renforts) -> Renforts) {
    onModifier { copyBilanRenforts(t, it) }
}

private fun copyReferenceAt(i: Int, v: String, it: BilanIntervention): BilanIntervention {
    // toMutableList makes a new list, so the original referencesPate is left as it was. set needs
    // 0 <= i < size, so with three references, i = 3 throws IndexOutOfBoundsException.
    val l = it.referencesPate.toMutableList().apply { set(i, v) }
    return it.copy(referencesPate = l)
}

private fun modifyReferenceAt(onModifier: ((BilanIntervention) -> BilanIntervention) -> Unit, i: Int, v: String) {
    onModifier { copyReferenceAt(i, v, it) }
}

/**
 * Same index rule as copyReferenceAt. The list keeps its length, so later references keep their
 * positions.
 */
private fun clearReferenceAt(i: Int, it: BilanIntervention): BilanIntervention {
    val l = it.referencesPate.toMutableList().apply { set(i, "") }
    return it.copy(referencesPate = l)
}

/**
 * The value is stored as given in jobsSublimes, null included.
 */
private fun copyEntierChamp(v: Int?, it: BilanIntervention) = it.copy(jobsSublimes = v)

private fun modifyEntierChamp(onModifier: ((BilanIntervention) -> BilanIntervention) -> Unit, v: Int?) {
    onModifier { copyEntierChamp(v, it) }
}

private fun copyTexteChamp(v: String, it: BilanIntervention) = it.copy(numeroMobile = v)

private fun modifyTexteChamp(onModifier: ((BilanIntervention) -> BilanIntervention) -> Unit, v: String) {
    onModifier { copyTexteChamp(v, it) }
}

/**
 * The three montant helpers differ only in which Double? field they replace, and a null value is
 * stored as null.
 */
private fun copyMontant2(v: Double?, it: BilanIntervention) = it.copy(montantTapeCombiTap = v)

private fun modifyMontant2(onModifier: ((BilanIntervention) -> BilanIntervention) -> Unit, v: Double?) {
    onModifier { copyMontant2(v, it) }
}

private fun copyMontant3(v: Double?, it: BilanIntervention) = it.copy(montantGelosil = v)

private fun modifyMontant3(onModifier: ((BilanIntervention) -> BilanIntervention) -> Unit, v: Double?) {
    onModifier { copyMontant3(v, it) }
}

/**
 * Same as copyMontant2 but for montantSablePerle; every other field is copied unchanged.
 */
private fun copyMontant4(v: Double?, it: BilanIntervention) = it.copy(montantSablePerle = v)

private fun modifyMontant4(onModifier: ((BilanIntervention) -> BilanIntervention) -> Unit, v: Double?) {
    onModifier { copyMontant4(v, it) }
}
