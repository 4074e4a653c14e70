/*
 * Defines the six ways the planning can be displayed, each with the label and icon used to present
 * that mode for selection.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ViewList
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.ViewTimeline
import androidx.compose.material.icons.outlined.ViewWeek
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Each mode carries its own label and icon, so a selector can be built by iterating the entries in
 * declaration order.
 */
enum class ModePlanning(val libelle: String, val icone: ImageVector) {
  SECTEURS("Secteurs", Icons.Outlined.ViewWeek),
  CHRONOLOGIE("Chronologie", Icons.Outlined.ViewTimeline),
  TECHNICIENS("Techniciens", Icons.Outlined.Groups),
  SEMAINE("Semaine", Icons.Outlined.DateRange),
  /**
   * This icon is auto-mirrored, so it flips in right-to-left layouts, unlike the others.
   */
  LISTE("Liste", Icons.AutoMirrored.Outlined.ViewList),
  CARTE("Carte", Icons.Outlined.Map),
}
