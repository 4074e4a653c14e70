/*
 * Fixed composable pieces of the quote screen are held here as single shared lambda values: an
 * empty row body, two list texts, a close icon and two spacers. None reads outside state, so each
 * instance can be reused on every composition.
 */
package com.quaneza.telranex2.web.devis

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.theme.Pro

public object ComposableSingletonsEcranDevisKt {
  /**
   * Empty row content, for a slot that requires a row body but shows nothing.
   */
  internal val lambda_316532611: @Composable() (RowScope.() -> Unit) = {
  }

  /**
   * List item stating that no pre-agreement is over 15 days old, drawn in Pro.vert.fort.
   */
  internal val lambda_510638099: @Composable() (LazyItemScope.() -> Unit) = {
    Text(
      text = "Aucun pré-accord de plus de 15 jours.",
      modifier = Modifier.padding(10.dp),
      color = Pro.vert.fort,
      fontSize = 13.5.sp
    )
  }

  /**
   * Close icon whose "Fermer" content description lets screen readers announce it, tinted with
   * Pro.texte2.
   */
  internal val lambda_889938825: @Composable() (() -> Unit) = {
    Icon(
      imageVector = Icons.Outlined.Close,
      contentDescription = "Fermer",
      tint = Pro.texte2
    )
  }

  /**
   * Two identical 8 dp spacer items are kept as separate values, so editing one leaves the other
   * slot unchanged.
   */
  internal val lambda_2008019977: @Composable() (LazyItemScope.() -> Unit) = {
    Spacer(Modifier.height(8.dp))
  }

  internal val lambda_1334088495: @Composable() (LazyItemScope.() -> Unit) = {
    Spacer(Modifier.height(8.dp))
  }

  /**
   * Bold section header for recent entries, those 15 days old or less, padded more above than
   * below.
   */
  internal val lambda_2085581252: @Composable() (LazyItemScope.() -> Unit) = {
    Text(
      text = "Récents (15 jours ou moins)",
      modifier = Modifier.padding(start = 6.dp, top = 10.dp, bottom = 2.dp),
      color = Pro.texte2,
      fontSize = 12.5.sp,
      fontWeight = FontWeight.Bold
    )
  }
}
