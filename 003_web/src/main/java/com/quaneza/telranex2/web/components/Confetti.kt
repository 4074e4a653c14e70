/*
 * Holds the fixed parameters of one confetti particle: start position, drift and fall speeds,
 * delay, colour, size, spin and sway.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.ui.graphics.Color

/**
 * Every field is a read-only val, so any motion has to be computed from these values rather than
 * stored back into the particle.
 */
internal class Confetti(
    val x: Float, // position horizontale
    val vx: Float, // dérive latérale
    val vy: Float, // vitesse de chute
    val retard: Float, // instant d'apparition
    val couleur: Color,
    val largeur: Float, // largeur du rectangle
    val hauteur: Float, // hauteur du rectangle
    val rotation: Float, // angle de base
    val vitesseRotation: Float, // tours pendant le vol
    val oscillation: Float, // amplitude de balancier latéral (ondulation)
    val phase: Float, // déphasage de l'oscillation
)
