/*
 * Builds the input fields of an Olympe sheet form, all bound to one shared
 * MutableState<FicheOlympe>. Each setter reads the current form through formOlympe, makes a copy
 * with one property changed, and hands it to setFormOlympe. The record is never changed in place.
 * Each field composable reads its value from the same state and passes a remembered change lambda
 * to VChamp or VChampEntier. identificationSection places these fields in order: Paire rows, the
 * full-width compte and site fields, then the demandeur and dossier pair.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.quaneza.telranex2.model.FicheOlympe
import com.quaneza.telranex2.model.ImputationsOlympe
import com.quaneza.telranex2.web.components.VChampEntier
import com.quaneza.telranex2.web.components.VChamp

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
        editable = editable, libelle = "Demandeur",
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
        editable = editable, libelle = "N° de dossier",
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
        a = { identificationLeft(formState, it) },
        b = { identificationRight(formState, editable, it) },
    )
    val compte = formOlympe(formState).compte
    // The remember key is formState, as in the single-field composables. compte and site use
    // setters defined outside these lines.
    val setCompteRemember = remember(formState) { { v: String -> setCompte(formState, v) } }
    VChamp(
        valeur = compte, onChange = setCompteRemember, modifier = Modifier.fillMaxWidth(),
        editable = editable, libelle = "Compte"
    )
    val site = formOlympe(formState).site
    val setSiteRemember = remember(formState) { { v: String -> setSite(formState, v) } }
    VChamp(
        valeur = site, onChange = setSiteRemember, modifier = Modifier.fillMaxWidth(),
        editable = editable, libelle = "Compte + Site"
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

private fun setCommentaire(formState: MutableState<FicheOlympe>, it: String) {
    setFormOlympe(formState, formOlympe(formState).copy(commentaire = it))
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
        editable = editable, libelle = "N° Devis",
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
        editable = editable, libelle = "Quantité")
}

private fun setComplement(formState: MutableState<FicheOlympe>, v: String) {
    // The copy updates complementImputation, not a property named complement.
    setFormOlympe(formState, formOlympe(formState).copy(complementImputation = v))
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
        editable = editable, libelle = "N° Attachement")
}
