/*
 * Column-scoped bodies for the fabrication pointage view: a spinner with a caption while pointages
 * are read, and an hourglass badge with a title and a hint when there are none. Both emit children
 * straight into the caller's Column and hold no state, so the caller picks which one to show and
 * its alignment places them.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaneza.telranex2.web.theme.Pro

@Composable
private fun ColumnScope.PointagesLoadingContent() {
    // No progress value is passed, so the spinner animates indefinitely until the caller replaces
    // this content.
    CircularProgressIndicator(color = Pro.turquoise.fort)
    Spacer(Modifier.height(12.dp))
    Text("Lecture des pointages…", color = Pro.discret)
}

@Composable
private fun ColumnScope.PointagesEmptyContent() {
    // Clipping before the background keeps the fill inside the 64 dp circle, and the 30 dp icon is
    // centred within it.
    Box(Modifier.size(64.dp).clip(CircleShape).background(Pro.turquoise.doux),
        contentAlignment = Alignment.Center) {
        Icon(Icons.Outlined.HourglassEmpty, contentDescription = null, modifier = Modifier.size(30.dp), tint = Pro.turquoise.fort)
    }
    Spacer(Modifier.height(14.dp))
    Text("Aucun pointage de fabrication", color = Pro.texte, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    Text("L'atelier n'a encore rien pointé sur ce dossier.", color = Pro.discret, fontSize = 13.sp)
}
