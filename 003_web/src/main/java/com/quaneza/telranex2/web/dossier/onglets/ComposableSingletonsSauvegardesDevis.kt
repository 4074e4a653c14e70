/*
 * Close glyph for the devis backups panel, labelled "Fermer" for accessibility.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.quaneza.telranex2.web.theme.Pro

@Composable
internal fun SauvegardesDevisCloseIcon() {
    // It has no click handling, so any action comes from its container.
    Icon(Icons.Outlined.Close, contentDescription = "Fermer", tint = Pro.texte2)
}
