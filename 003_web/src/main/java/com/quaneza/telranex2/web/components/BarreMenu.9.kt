/*
 * Provides two looping animations: a rotation angle that spins one full turn and then holds, and a
 * pulsing ring that grows while it fades. Each builds its own infinite transition, so every caller
 * gets an independent clock. The rotation is returned as a State for the caller to apply.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

/**
 * La rotation des lettres : un tour complet en 1,2 s, puis une pause jusqu'à la fin du cycle
 * de 3,2 s.
 */
@Composable
private fun rotationLettres(): State<Float> =
    rememberInfiniteTransition().animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = keyframes {
                durationMillis = 3200
                0f at 0 using FastOutSlowInEasing
                // The full turn ends at 1200 ms. The angle then stays at 360 until 3200 ms, giving
                // a 2000 ms pause. Because 360 and 0 degrees look the same, the restart at 0 shows
                // no jump.
                360f at 1200
                360f at 3200
            },
        ),
    )

/**
 * Le halo de nouvelle version : un anneau doré qui s'amplifie en s'effaçant, en boucle.
 */
@Composable
private fun HaloNouvelleVersion() {
    val avance by
        rememberInfiniteTransition(label = "halo-version").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec =
                infiniteRepeatable(
                    animation = tween(durationMillis = 1400, easing = FastOutSlowInEasing),
                    repeatMode = RepeatMode.Restart,
                ),
            label = "halo-version-avance",
        )
    Box(
        modifier =
            Modifier
                .size(32.dp)
                .graphicsLayer {
                    // Progress is read inside the graphicsLayer block, so each frame updates only
                    // the layer and does not recompose. At avance 0.5 the scale is 1.35 and alpha
                    // is 0.3; at 1 they reach 1.7 and 0.
                    scaleX = 1f + avance * 0.7f
                    scaleY = 1f + avance * 0.7f
                    // Alpha reaches 0 at the end of each cycle, so the Restart snap back to the
                    // small ring is not visible.
                    alpha = (1f - avance) * 0.6f
                }.clip(CircleShape)
                .border(1.5.dp, Dore7, CircleShape),
    )
}
