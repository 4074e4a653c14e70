/*
 * Window that edits one planning sheet: the sheet is loaded by its id, then shown in EditionFiche.
 * A successful save tells the screen (which reloads its day) and closes the window. The header
 * also opens the sheet's dossier when the screen gives a way to.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.quaneza.telranex2.model.FichePlanning
import com.quaneza.telranex2.model.ModificationPlanning
import com.quaneza.telranex2.web.theme.Pro
import kotlin.coroutines.cancellation.CancellationException

/** Fiche d'intervention d'un rendez-vous du planning, ouverte par clic sur le créneau. */
@Composable
fun FichePlanningDialog(
    idFilemaker: Long,
    chargerFiche: suspend (Long) -> FichePlanning?,
    onOuvrirDossier: ((Long) -> Unit)?,
    onEnregistrer: suspend (ModificationPlanning) -> Unit,
    onEnregistre: () -> Unit,
    onFermer: () -> Unit,
) {
    var fiche by remember(idFilemaker) { mutableStateOf<FichePlanning?>(null) }
    var erreur by remember(idFilemaker) { mutableStateOf<String?>(null) }
    LaunchedEffect(idFilemaker) {
        try {
            fiche = chargerFiche(idFilemaker)
            if (fiche == null) erreur = "fiche introuvable"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            erreur = e.message ?: "erreur réseau"
        }
    }

    Dialog(onDismissRequest = onFermer, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val forme = RoundedCornerShape(16.dp)
        Column(
            Modifier.widthIn(max = 1200.dp / 0.85f).fillMaxWidth(0.85f).fillMaxHeight(0.88f)
                .clip(forme).background(Pro.surface).border(1.dp, Pro.bordureForte, forme)
        ) {
            val f = fiche
            if (f == null) {
                // Chargement, ou fiche indisponible : un bandeau clair avec la croix de fermeture.
                Row(Modifier.fillMaxWidth().padding(start = 24.dp, top = 14.dp, end = 10.dp, bottom = 14.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    if (erreur == null) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = Pro.primaire, strokeWidth = 2.dp)
                        Spacer(Modifier.width(10.dp))
                        Text("Chargement de la fiche…", color = Pro.texte2, fontSize = 13.sp)
                    } else {
                        Text("Fiche indisponible : $erreur", color = Pro.rouge.fort, fontSize = 13.sp)
                    }
                    Spacer(Modifier.weight(1f))
                    // Tinted with the theme colour Pro.texte2, for light backgrounds.
                    IconButton(onClick = onFermer) { Icon(Icons.Outlined.Close, "Fermer", tint = Pro.texte2) }
                }
            } else {
                Box(Modifier.weight(1f)) {
                    Column { EditionFiche(f, onEnregistrer, onFermer, { onEnregistre(); onFermer() }) }
                    // Au-dessus du bandeau dégradé de la fiche : ouvrir le dossier, fermer.
                    Row(Modifier.align(Alignment.TopEnd).padding(top = 12.dp, end = 12.dp)) {
                        val di = f.intervention.numeroDi
                        if (onOuvrirDossier != null && di > 0) {
                            IconButton(onClick = { onFermer(); onOuvrirDossier(di) }) {
                                Icon(Icons.Outlined.FolderOpen, "Ouvrir le dossier", tint = Color.White)
                            }
                        }
                        // Tinted white, for dark or coloured backgrounds.
                        IconButton(onClick = onFermer) { Icon(Icons.Outlined.Close, "Fermer", tint = Color.White) }
                    }
                }
            }
        }
    }
}
