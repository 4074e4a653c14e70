/*
 * Draws parts of the planning screen: a sector view that passes its slot lists and loading flag to
 * vueSecteursContent inside a size-aware box, and a legend of four importance levels whose colour
 * dots come from teinte applied to sample slots built by exemple.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.CreneauPlanning
import com.quaneza.telranex2.web.theme.Pro

/**
 * Fills the available space and passes the BoxWithConstraints scope last so the content can read
 * the measured constraints; visibles goes before tous in that call, the reverse of the parameter
 * order here.
 */
@Composable
private fun VueSecteurs(
    colonnes: List<Pair<String, String>>,
    tous: List<CreneauPlanning>,
    visibles: List<CreneauPlanning>,
    enChargement: Boolean,
    onOuvrir: (CreneauPlanning) -> Unit
) = BoxWithConstraints(Modifier.fillMaxSize()) { vueSecteursContent(colonnes, visibles, tous, enChargement, onOuvrir, this) }
