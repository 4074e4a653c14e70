/*
 * Holds one action tile: its label, icon and click handler.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.ui.graphics.vector.ImageVector

class ActionTuile(val libelle: String, val icone: ImageVector, val onClick: () -> Unit)
