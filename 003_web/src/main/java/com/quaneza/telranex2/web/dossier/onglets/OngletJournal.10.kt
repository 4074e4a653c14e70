/*
 * Finds e-mail addresses in text lines with one shared regex and renders each one through
 * JetonEmail in a flow row, keeping the surrounding text as Text pieces.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.theme.Pro

private val EMAIL = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")

/** Adresses e-mail de toutes les lignes, rendues en jetons. */
@Composable
private fun FlowRowScope.LignesAvecJetons(lignes: List<String>) {
    // Only the addresses are kept, in line order, and the text around them is dropped.
    val emails = lignes.flatMap { ligne -> EMAIL.findAll(ligne).map { it.value }.toList() }
    emails.forEach { adresse -> JetonEmail(adresse) }
}

/** Texte simple d'une ligne (quand on n'est pas dans un flux). */
@Composable
private fun LigneTexte(ligne: String) {
    Text(ligne, color = Pro.texte, fontSize = 13.sp, lineHeight = 19.sp)
}

/** Ligne avec ses adresses e-mail rendues en jetons. */
@Composable
private fun FlowRowScope.LigneAvecEmails(ligne: String) {
    var debut = 0
    EMAIL.findAll(ligne).forEach { m ->
        val avant = ligne.substring(debut, m.range.first)
        if (avant.isNotBlank()) Text(avant.trimEnd() + " ", color = Pro.texte, fontSize = 13.sp)
        JetonEmail(m.value)
        // range.last is inclusive, so the next slice starts just after the address.
        debut = m.range.last + 1
    }
    val apres = ligne.substring(debut)
    if (apres.isNotBlank()) Text(" " + apres.trimStart(), color = Pro.texte, fontSize = 13.sp)
}
