/*
 * Wraps the shared VChamp text field for two typed inputs, an optional integer and a date,
 * aligning labelled fields to the start and unlabelled ones to the centre. The parent's value is
 * shown as text, and each edit is parsed back before calling onChange.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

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
    // Typed text is held locally across recompositions, because while a date is incomplete the
    // parent receives "" and could not redisplay it.
    var texte by remember { mutableStateOf(isoVersFr(iso)) }
    // Runs whenever iso changes, so the text is reset only when it no longer converts to that
    // value.
    LaunchedEffect(iso) {
        // Le parent peut remplacer la date : on recale
        // l'affichage si la saisie locale ne la représente plus.
        if (frVersIso(texte) != iso) texte = isoVersFr(iso)
    }
    // Only a converted result of exactly ten characters is forwarded, so a partial entry such as
    // "12/0" sends "".
    VChamp(
        valeur = texte,
        onChange = { s ->
            texte = libelleJjMmAaaa(s)
            val sortie = frVersIso(texte)
            onChange(if (sortie.length == 10) sortie else "")
        },
        libelle = libelle,
        modifier = modifier,
        alignement = if (libelle != null) TextAlign.Start else TextAlign.Center,
    )
}
