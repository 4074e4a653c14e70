/*
 * Holds one shared composable lambda that renders ConnexionScreen with no arguments.
 */
package com.quaneza.telranex2.web

import androidx.compose.runtime.Composable
import com.quaneza.atelierpresto.ui.ConnexionScreen

internal object ComposableSingletonsTelranexAppKt {
    internal val lambdaConnexion: @Composable () -> Unit = { ConnexionScreen() }
}
