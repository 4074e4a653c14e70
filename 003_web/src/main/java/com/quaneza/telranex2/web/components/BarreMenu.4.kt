/*
 * Two private composables run endless animations: one draws a pulsing amber halo, the other
 * returns a rotation angle that turns in quarter steps with pauses. Each builds its own infinite
 * transition, so its state lives at its call site in the composition.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.quaneza.telranex2.web.theme.Pro

// ─── Halo animé pour la nouvelle version ─────────────────────────────────────

@Composable
private fun HaloNouvelleVersion() {
    // Both waves share this one transition; each animateFloat call adds its own child animation to
    // it.
    val transition = rememberInfiniteTransition()
    // Deux vagues décalées
    listOf(0, 900).forEach { décalageMs ->
        val avance by transition.animateFloat(
            initialValue = 0f, targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(1800, easing = LinearEasing),
                initialStartOffset = StartOffset(décalageMs)
            )
        )
        // Each wave emits its own 34dp circle, clipped round by the 50 percent corner shape.
        Box(
            Modifier.size(34.dp)
                .graphicsLayer {
                    // The scale grows from 1 to 1.9 over a cycle; at avance 0.5 it is 1.45 and
                    // alpha is 0.325.
                    scaleX = 1f + avance * 0.9f
                    scaleY = 1f + avance * 0.9f
                    // The alpha falls from 0.65 to 0 at full size, so the restart at scale 1 is
                    // never seen.
                    alpha = (1f - avance) * 0.65f
                }
                .clip(RoundedCornerShape(50))
                .background(Pro.ambre.fort)
        )
    }
}

// ─── Effet texte 3D — rotation lettre par lettre ──────────────────────────────

@Composable
private fun rotationLettres(): Float {
    val trans = rememberInfiniteTransition()

    val angle by trans.animateFloat(
        initialValue = 0f,
        targetValue  = 360f,
        animationSpec = infiniteRepeatable(
            animation = keyframes {
                // Rotation Y de chaque lettre
                durationMillis = 4800
                // Each quarter turn takes 700ms and then holds for 700ms. The last turn takes only
                // 600ms (4200 to 4800). Because 360 degrees matches 0, the loop restarts with no
                // jump.
                0f    at 0    with LinearEasing
                90f   at 700  with LinearEasing
                90f   at 1400 with LinearEasing
                180f  at 2100 with LinearEasing
                180f  at 2800 with LinearEasing
                270f  at 3500 with LinearEasing
                270f  at 4200 with LinearEasing
                360f  at 4800 with LinearEasing
            }
        )
    )
    // The value is read through the delegate, so the calling composable recomposes on every frame.
    return angle
}
