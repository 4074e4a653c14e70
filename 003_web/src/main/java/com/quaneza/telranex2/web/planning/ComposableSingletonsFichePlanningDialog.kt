/*
 * Holds two reusable composable lambdas that each draw the outlined close icon described as
 * "Fermer", differing only in tint.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.quaneza.telranex2.web.theme.Pro

internal object `ComposableSingletons$FichePlanningDialogKt` {

  /**
   * Tinted with the theme colour Pro.texte2, for light backgrounds.
   */
  internal val `lambda$_1518888969`: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, "Fermer", tint = Pro.texte2)
  }

  /**
   * Tinted white, for dark or coloured backgrounds.
   */
  internal val `lambda$_1007972567`: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, "Fermer", tint = Color.White)
  }
}
