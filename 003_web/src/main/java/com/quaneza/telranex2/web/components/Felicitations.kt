/*
 * Shows a full-screen celebration overlay: a card with a trophy, a fixed title and the given
 * message bounces in while 180 confetti pieces burst from the bottom corners, arc up and fall
 * back. One launched effect drives three Animatables: a 4-second linear clock, a spring that
 * scales the card, and an opacity that fades the whole overlay. The Canvas reads the clock on
 * every frame to place each piece. After the fade, onFin is called, and a tap anywhere on the
 * overlay calls onFin straight away.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.theme.VColors
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each confetti piece takes one of these colours at random when the list is first remembered.
 */
private val couleursConfettis = listOf(
    VColors.bleu, VColors.violet, VColors.rose, VColors.orange,
    VColors.vertControle, VColors.cyan, Color(0xFFFFD43B),
)

@Composable
fun Felicitations(message: String, onFin: () -> Unit) {
    // Les confettis jaillissent des deux coins, font un arc gravitaire et retombent.
    val confettis = remember {
        // Parity sets both the side and the direction, so they always agree: even pieces start in
        // the left 15% of the width and drift right, odd pieces start in the right 15% and drift
        // left.
        List(180) { i ->
            val cote = if (i % 2 == 0) 1 else -1
            val gauche = i % 2 == 0
            Confetti(
                x = if (gauche) Random.nextFloat() * 0.15f else 0.85f + Random.nextFloat() * 0.15f,
                vx = cote * (0.15f + Random.nextFloat() * 0.45f),
                vy = 0.9f + Random.nextFloat() * 0.8f,
                retard = Random.nextFloat() * 0.2f,
                couleur = couleursConfettis.random(),
                largeur = 6f + Random.nextFloat() * 8f,
                hauteur = 4f + Random.nextFloat() * 6f,
                rotation = Random.nextFloat() * 360f,
                vitesseRotation = (Random.nextFloat() - 0.5f) * 1440f,
                oscillation = 0.01f + Random.nextFloat() * 0.03f,
                phase = Random.nextFloat() * 2f * Math.PI.toFloat(),
            )
        }
    }
    // A single clock shared by every piece. Each piece maps it to its own local time in the
    // Canvas, so nothing is recomposed per piece.
    val temps = remember { Animatable(0f) }       // 0 → 1 à l'écoulement des confettis
    val echelleCarte = remember { Animatable(0.3f) } // carte qui rebondit en entrant
    val opacite = remember { Animatable(1f) }

    // Runs once when the overlay enters composition. The clock and the spring run in parallel with
    // the delay. The fade starts at 3600 ms and ends near 4100 ms, after the clock has reached 1
    // at 4000 ms.
    LaunchedEffect(Unit) {
        launch { temps.animateTo(1f, tween(4000, easing = LinearEasing)) }
        launch {
            echelleCarte.animateTo(
                1f,
                spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow),
            )
        }
        delay(3600)
        opacite.animateTo(0f, tween(500))
        onFin()
    }

    // The dimming alpha falls from 0.18 to 0 as the clock runs. The clickable has no indication,
    // so a tap gives no ripple, and the overlay takes the tap instead of the screen underneath.
    Box(
        Modifier.fillMaxSize()
            .alpha(opacite.value)
            .background(Color.Black.copy(alpha = 0.18f * (1f - temps.value)))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                onFin()
            },
        contentAlignment = Alignment.Center,
    ) {
        // Confettis : on calcule position + rotation + opacité.
        Canvas(Modifier.fillMaxSize()) {
            val t = temps.value
            confettis.forEach { c ->
                val tl = ((t - c.retard) / (1f - c.retard)).coerceIn(0f, 1f)
                if (tl <= 0f) return@forEach
                // Saut initial puis gravité constante (parabole).
                val y = size.height * (1.05f - c.vy * tl * 1.6f + 1.9f * tl * tl)
                // The sine wobble advances 18 radians over the piece's life, about 2.9 sideways
                // swings.
                val x = size.width * (c.x + c.vx * tl + c.oscillation * sin(c.phase + tl * 18f))
                // The spin covers at most ±720 degrees over the piece's life, turning around the
                // piece's own centre.
                rotate(c.rotation + c.vitesseRotation * tl, pivot = Offset(x, y)) {
                    // Alpha falls linearly over the last 15% of the piece's life, so it is 0.5 at
                    // tl 0.925. The rectangle is centred on (x, y), with sizes in pixels rather
                    // than dp.
                    drawRect(
                        color = c.couleur.copy(
                            alpha = if (tl > 0.85f) (1f - tl) / 0.15f else 1f,
                        ),
                        topLeft = Offset(x - c.largeur, y - c.hauteur),
                        size = Size(c.largeur * 2, c.hauteur * 2),
                    )
                }
            }
        }

        // The card grows from 0.3 to 1 on a bouncy, low-stiffness spring, so it overshoots before
        // it settles.
        Column(
            Modifier.scale(echelleCarte.value)
                .shadow(24.dp, RoundedCornerShape(28.dp), ambientColor = VColors.violet, spotColor = VColors.violet)
                .background(VColors.panneau, RoundedCornerShape(28.dp))
                .padding(horizontal = 48.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A corner radius of half the 84 dp size turns the box into a circle behind the
            // trophy.
            Box(
                Modifier.size(84.dp).background(VColors.Degrade, RoundedCornerShape(42.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.EmojiEvents, null, Modifier.size(52.dp), tint = Color(0xFFFFD43B))
            }
            Spacer(Modifier.height(16.dp))
            // The title is a fixed literal, and only the message below it changes.
            Text("Bravo !", color = VColors.violet, fontSize = 34.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(6.dp))
            Text(
                message, color = VColors.encreDouce, fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
