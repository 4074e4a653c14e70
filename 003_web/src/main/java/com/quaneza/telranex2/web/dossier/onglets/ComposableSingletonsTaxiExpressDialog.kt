/*
 * Close glyph for the taxi express dialog, labelled "Fermer" for screen readers.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.quaneza.telranex2.web.theme.Pro

@Composable
internal fun TaxiExpressCloseIcon() {
    // It has no click handling, so the enclosing button supplies the action.
    Icon(Icons.Outlined.Close, contentDescription = "Fermer", tint = Pro.texte2)
}
