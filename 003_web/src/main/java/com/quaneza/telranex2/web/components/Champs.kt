/*
 * Composition locals for an optional field border colour and section background colour, both null
 * unless a provider sets them.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

val LocalBordureChamps = compositionLocalOf<Color?> { null }

val LocalFondSection = compositionLocalOf<Color?> { null }
