/*
 * Shows an indicator pinned to the bottom of the event log that signals more entries below and
 * scrolls to the end when clicked. The receiver is AnimatedVisibilityScope, so the composable must
 * be called inside an AnimatedVisibility, which decides when it appears. The caller passes the
 * log's ScrollState and a coroutine scope, because animateScrollTo is a suspend function and the
 * click handler is not. An infinite transition supplies the bounce offset, which the pill reads on
 * every frame.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.theme.Pro
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Contenu de l'indicateur accroché au bas du journal : un bandeau dégradé (transparent vers la
 * couleur de surface) portant une pastille "Plus d'événements" qui rebondit doucement et, au clic,
 * fait défiler le journal.
 */
@Composable
private fun AnimatedVisibilityScope.IndicateurSuiteContenu(
    portee: CoroutineScope,
    defilement: ScrollState,
) {
    // Léger rebond vertical de la pastille, en aller-retour continu.
    val rebond by rememberInfiniteTransition().animateFloat(
        initialValue = 0f,
        targetValue = 4f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
    )
    // The 56 dp band fades from transparent to the surface colour, so log rows beneath it appear
    // to dissolve; BottomCenter keeps the pill on the band's lower edge.
    Box(
        Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(Brush.verticalGradient(listOf(Color.Transparent, Pro.surface))),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Modifier order matters: graphicsLayer shifts only the drawing, by 0 to 4 dp converted to
        // pixels at the current density, so nothing is laid out again. Shadow and clip precede
        // background, so the fill and the ripple take the circle. The final padding sits inside
        // clickable, so it enlarges the hit area.
        Row(
            Modifier
                .padding(bottom = 6.dp)
                .graphicsLayer { translationY = rebond.dp.toPx() }
                .shadow(3.dp, CircleShape)
                .clip(CircleShape)
                .background(Pro.surface)
                .border(1.dp, Pro.bordure, CircleShape)
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable { portee.launch { defilement.animateScrollTo(defilement.maxValue) } }
                .padding(start = 10.dp, top = 3.dp, end = 6.dp, bottom = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The accented letters are written as Unicode escapes.
            Text("Plus d'\u00e9v\u00e9nements", color = Pro.discret, fontSize = 11.sp)
            // "Descendre" is the content description that accessibility services read aloud.
            Icon(
                Icons.Outlined.KeyboardArrowDown,
                "Descendre",
                Modifier.size(18.dp),
                tint = Pro.gris.fort,
            )
        }
    }
}
