/*
 * Maps each EtatDossier value to an icon and to a Pro colour tone, listing the states in the same
 * order in both functions. Neither when expression has an else branch, so a new state fails to
 * compile until it is mapped in both. iconeEtat also accepts null and returns a neutral icon,
 * while ton returns null for EN_COURS.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Autorenew
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.ui.graphics.vector.ImageVector
import com.quaneza.telranex2.model.EtatDossier
import com.quaneza.telranex2.web.theme.Pro

/** Icône représentative d’un état dossier (parallèle au ton couleur). */
fun iconeEtat(e: EtatDossier?): ImageVector = when (e) {
    // Null is matched explicitly, so callers can pass a missing state and still get an icon.
    null                          -> Icons.Outlined.FolderOpen
    EtatDossier.EN_COURS          -> Icons.Outlined.Autorenew       // en cours
    EtatDossier.ANNULE            -> Icons.Outlined.Cancel          // annulé
    EtatDossier.TERMINE           -> Icons.Outlined.TaskAlt         // terminé (check)
    EtatDossier.VERIF_QUALITE     -> Icons.Outlined.FactCheck       // à vérifier qualité
    EtatDossier.A_CLASSER         -> Icons.Outlined.Inventory2      // à classer
    EtatDossier.ATTENTE_CLIENT    -> Icons.Outlined.HourglassTop    // attente client
    EtatDossier.BON_POUR_ENVOI    -> Icons.Outlined.LocalShipping   // bon pour envoi
    // The same state order continues in ton() below, which keeps the two mappings easy to compare.
    EtatDossier.REINJECTION_NON_SIGNEE -> Icons.Outlined.Draw       // réinjection non signée
}

/**
 * Ton d’un état :
 *  - ANNULE → rouge
 *  - TERMINE → vert
 *  - EN_COURS → aucun (retourne null)
 */
internal fun EtatDossier.ton(): Pro.Ton? = when (this) {
    // ANNULE maps to red and TERMINE to green; the other states each get their own tone.
    EtatDossier.ANNULE -> Pro.rouge
    EtatDossier.TERMINE -> Pro.vert
    // EN_COURS yields null rather than a tone, so callers must handle a null result.
    EtatDossier.EN_COURS -> null
    // Ambre : vérification qualité.
    EtatDossier.VERIF_QUALITE -> Pro.ambre
    // Violet : à classer.
    EtatDossier.A_CLASSER -> Pro.violet
    // Gris clair : en attente du client.
    EtatDossier.ATTENTE_CLIENT -> Pro.grisClair
    // Turquoise : bon pour envoi.
    EtatDossier.BON_POUR_ENVOI -> Pro.turquoise
    // Rose : réinjection non signée.
    EtatDossier.REINJECTION_NON_SIGNEE -> Pro.rose
}
