/*
 * Builds the parts of a report tab: a row of three signature frames, plus update helpers for the
 * reinforcement table and the transmitted-documents section. No helper builds a new value itself.
 * Each passes a transform to `onModifier`, and the caller applies it to the current state. The
 * `setTransmisFlag` functions fit the `modif` parameter of `documentsCaseChange`, and each sets
 * one boolean field.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.telranex2.model.BilanIntervention
import com.quaneza.telranex2.model.DocumentsTransmis
import com.quaneza.telranex2.model.Renforts
import com.quaneza.telranex2.model.Signature


/** Update helper pour le tableau Renforts : applique la modification de la cellule
 *  avec la valeur saisie (0 si vide). */
private fun renfortsCellule(
    onModifier: (transform: (Renforts) -> Renforts) -> Unit,
    modif: (Int) -> (Renforts) -> Renforts,
    v: Int?,
) {
    // A cleared field (`v` null) is applied as 0. The transform runs later, on whatever `Renforts`
    // `onModifier` supplies, so an edit made in between is not overwritten.
    onModifier { r -> modif(v ?: 0)(r) }
}

/** Update helper pour la section Documents transmis : toggle un checkbox. */
private fun documentsCaseChange(
    onModifier: (transform: (DocumentsTransmis) -> DocumentsTransmis) -> Unit,
    modif: (DocumentsTransmis, Boolean) -> DocumentsTransmis,
    v: Boolean,
) {
    // Captures the checkbox value now, while `modif` picks which field receives it.
    onModifier { d -> modif(d, v) }
}

/** Update helper pour un champ texte libre de la section documents. */
private fun documentsTextChange(
    onModifier: (transform: (DocumentsTransmis) -> DocumentsTransmis) -> Unit,
    v: String,
) {
    // Replaces only `autre` and keeps every other field from the current value.
    onModifier { d -> d.copy(autre = v) }
}

/**
 * Each setter returns a copy with just one flag changed, and leaves the input unchanged.
 */
private fun setTransmisFlag10(d: DocumentsTransmis, v: Boolean): DocumentsTransmis =
    d.copy(nonConso = v)
private fun setTransmisFlag11(d: DocumentsTransmis, v: Boolean): DocumentsTransmis =
    d.copy(lettre = v)
private fun setTransmisFlag12(d: DocumentsTransmis, v: Boolean): DocumentsTransmis =
    d.copy(bilanSemco = v)
private fun setTransmisFlag13(d: DocumentsTransmis, v: Boolean): DocumentsTransmis =
    d.copy(courrier = v)
private fun setTransmisFlag20(d: DocumentsTransmis, v: Boolean): DocumentsTransmis =
    d.copy(devisSigne = v)
private fun setTransmisFlag21(d: DocumentsTransmis, v: Boolean): DocumentsTransmis =
    d.copy(relpvSigne = v)
private fun setTransmisFlag22(d: DocumentsTransmis, v: Boolean): DocumentsTransmis =
    d.copy(feuilleHeures = v)
private fun setTransmisFlag23(d: DocumentsTransmis, v: Boolean): DocumentsTransmis =
    d.copy(photos = v)
