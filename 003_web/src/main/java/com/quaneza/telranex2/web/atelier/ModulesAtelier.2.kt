package com.quaneza.telranex2.web.atelier

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

// Shows the content for the selected tab and animates the switch when etat changes.
@Composable
private fun <T> Onglets(
  etat: T,
  contenu: @Composable (T) -> Unit,
) = AnimatedContent(
  etat,
  Modifier.fillMaxSize(),
  remember<AnimatedContentTransitionScope<T>.() -> ContentTransform> { { fadeIn() togetherWith fadeOut() } },
) { contenu(it) }
