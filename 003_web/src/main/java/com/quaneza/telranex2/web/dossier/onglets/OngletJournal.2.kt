/*
 * Renders two private parts of the journal tab. One is a down-arrow button that fades in while a
 * ScrollState can still move forward, and scrolls to the end when pressed. The other is a detail
 * panel that shows one of four views depending on the DetailJournal state: a prompt, a spinner, an
 * error with a retry button, or the event sheet. Both take the caller's Modifier, and retrying is
 * left to the onReessayer callback.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.telranex2.presentation.DetailJournal
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.theme.Pro
import kotlinx.coroutines.launch

/** Indique qu’il reste du contenu à faire défiler. */
@Composable
private fun IndicateurSuite(defilement: ScrollState, modifier: Modifier) {
    // A composition-bound scope is needed because animateScrollTo suspends but the click handler
    // does not; the scroll coroutine is cancelled if the indicator leaves composition.
    val portee = rememberCoroutineScope()
    // Visibility follows canScrollForward, so the button fades out once the scroll value reaches
    // maxValue.
    AnimatedVisibility(
        defilement.canScrollForward, modifier,
        enter = fadeIn(), exit = fadeOut(),
    ) {
        // Jumps straight to maxValue, the very end of the content, not one page further.
        IconButton({ portee.launch { defilement.animateScrollTo(defilement.maxValue) } }) {
            Icon(Icons.Default.KeyboardArrowDown, "Voir plus")
        }
    }
}

/** Panneau de détail d’un événement, ou état idle. */
@Composable
private fun DetailEvenementVue(detail: DetailJournal, modifier: Modifier, onReessayer: () -> Unit) {
    // The caller's Modifier comes first, and padding follows background, so the 16 dp inset sits
    // inside the coloured surface.
    Box(modifier.background(Pro.surface2).padding(16.dp), contentAlignment = Alignment.TopStart) {
        // The first three states centre their child with align, while Disponible keeps the Box's
        // TopStart alignment.
        when (detail) {
            is DetailJournal.Inactif -> Text(
                "Cliquez sur un événement pour voir son détail.",
                Modifier.align(Alignment.Center), color = Pro.discret,
            )
            is DetailJournal.Chargement -> CircularProgressIndicator(
                Modifier.align(Alignment.Center), color = Pro.gris.fort,
            )
            is DetailJournal.Erreur -> Column(
                Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "Le détail n'a pas pu être chargé : ${detail.message}",
                    color = Pro.rouge.fort,
                )
                Spacer(Modifier.height(12.dp))
                // The button only invokes onReessayer; any reload must be done by the caller.
                VBouton("Réessayer", onReessayer)
            }
            is DetailJournal.Disponible -> FicheEvenement(detail.detail)
        }
    }
}
