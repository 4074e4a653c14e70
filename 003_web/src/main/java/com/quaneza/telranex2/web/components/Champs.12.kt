/*
 * Lays out a section's content in a top-aligned, start-aligned column, and makes a background
 * color available to everything composed inside it. vSectionContent provides that color through a
 * composition local, then hands off to vSectionBody, which sets the top padding.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
private fun vSectionBody(
    titre: String?,
    entete: (@Composable ColumnScope.() -> Unit)?,
    contenu: @Composable ColumnScope.() -> Unit
) {
    // For example, titre = "A" with entete = null gives a 12.dp top inset, while both null gives
    // 0.dp.
    Column(
        // Leave a gap above the content only when a title or header is shown
        modifier = Modifier.padding(
            start = 0.dp,
            top = if (titre != null || entete != null) 12.dp else 0.dp,
            end = 0.dp,
            bottom = 0.dp
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        contenu()
    }
}

@Composable
private fun AnimatedVisibilityScope.vSectionContent(
    fond: Color,
    titre: String?,
    entete: (@Composable ColumnScope.() -> Unit)?,
    contenu: @Composable ColumnScope.() -> Unit
) {
    // Descendants read this color from LocalFondSection, and readers recompose when fond changes.
    CompositionLocalProvider(LocalFondSection provides fond) {
        vSectionBody(titre, entete, contenu)
    }
}

/**
 * The default calls error, so reading this outside a provider throws IllegalStateException instead
 * of falling back to a color.
 */
private val LocalFondSection = compositionLocalOf<Color> { error("provided by use") }
