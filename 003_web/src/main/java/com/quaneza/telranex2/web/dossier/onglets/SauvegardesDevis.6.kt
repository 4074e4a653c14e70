/*
 * Shows a centred popup over a quote where the user browses its saved copies, makes a manual save
 * and picks one copy to preview and restore. The caller supplies the list of copies, the live
 * quote, the reference value `mtn` and the close and restore callbacks, so the window never
 * changes the list itself. The only state it holds is the timestamp of the selected copy. That
 * timestamp drives both the highlight in the left list and the copy passed to the preview pane on
 * the right.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.model.MotifSauvegarde
import com.quaneza.telranex2.model.SauvegardeDevis
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.theme.Pro

// Window listing the saved copies of a quote: header with the save and close buttons,
// the list of copies, and the preview of the chosen copy.
@Composable
private fun FenetreSauvegardes(
    sauvegardes: List<SauvegardeDevis>,
    auto: SauvegardeAuto,
    actuel: Devis,
    mtn: Long,
    onFermer: () -> Unit,
    onRestaurer: (SauvegardeDevis) -> Unit,
) {
    // Timestamp of the copy picked in the list; null means the most recent one.
    var choisie by remember { mutableStateOf<Long?>(null) }
    // Passing `onFermer` as the dismiss callback means a click outside the popup or the back key
    // closes it the same way as the close button. `focusable = true` lets the popup take key
    // input.
    Popup(
        alignment = Alignment.Center,
        onDismissRequest = onFermer,
        properties = PopupProperties(focusable = true),
    ) {
        val forme = RoundedCornerShape(18.dp)
        // The window takes 78% of the available width, capped at 1300 dp, and 82% of the height.
        // It is clipped before the background is drawn so the fill follows the rounded corners,
        // and the border reuses the same shape.
        Column(
            Modifier
                .fillMaxWidth(0.78f)
                .widthIn(max = 1300.dp)
                .fillMaxHeight(0.82f)
                .clip(forme)
                .background(Pro.surface)
                .border(1.dp, Pro.bordureForte, forme),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 14.dp, end = 10.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(38.dp).clip(RoundedCornerShape(11.dp)).background(Pro.indigo.doux),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Outlined.History, null, Modifier.size(20.dp), tint = Pro.indigo.fort)
                }
                Spacer(Modifier.width(12.dp))
                // `weight(1f)` gives the title block all the width left over, which pushes the
                // save and close buttons to the right edge.
                Column(Modifier.weight(1f)) {
                    // `ifBlank` shows "nouveau" when the quote number is empty or only whitespace.
                    Text(
                        "Sauvegardes du devis ${actuel.numero.ifBlank { "nouveau" }}",
                        color = Pro.texte, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "Automatiques toutes les 2 minutes quand le devis change, gardées sur ce poste. Elles partent sur monespace avec l'enregistrement du devis.",
                        color = Pro.discret, fontSize = 12.sp,
                    )
                }
                // This saves the live quote with the MANUELLE reason. The list shown here comes
                // only from the `sauvegardes` parameter, so a new copy appears only once the
                // caller passes an updated list.
                VBouton("Sauvegarder maintenant", { auto.sauvegarder(actuel, MotifSauvegarde.MANUELLE) },
                    icone = Icons.Outlined.Save, couleur = Pro.primaire)
                Spacer(Modifier.width(4.dp))
                IconButton(onClick = onFermer) { Icon(Icons.Outlined.Close, "Fermer", tint = Pro.texteSecondaire) }
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(Pro.bordure))

            // This branch must come first, because the other branch calls `sauvegardes.last()`,
            // which throws `NoSuchElementException` on an empty list.
            if (sauvegardes.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        "Aucune sauvegarde : la première sera faite 2 minutes après une modification.",
                        color = Pro.discret, fontSize = 14.sp,
                    )
                }
            } else {
                Row(Modifier.fillMaxSize()) {
                    // Most recent copies first.
                    val liste = sauvegardes.withIndex().reversed()
                    LazyColumn(
                        Modifier.width(380.dp).fillMaxHeight().background(Pro.surface2).padding(8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The key is each copy's position in the original list, not its timestamp.
                        // Keys therefore stay unique even if two copies share a timestamp, and
                        // existing rows keep their keys when copies are only appended.
                        items(liste, key = { it.index }) { iv ->
                            val s = iv.value
                            // When nothing has been picked, the last copy in the list is treated
                            // as chosen. For example, with copies at 100, 200 and 300 and
                            // `choisie` null, the row for 300 is highlighted, and it is drawn
                            // first because the list is reversed. Copies with equal timestamps are
                            // highlighted together.
                            val choix = s.horodatage == (choisie ?: sauvegardes.last().horodatage)
                            // A copy counts as current when its saved quote's
                            // `enregistrementMtnMillis` equals `mtn`. Several copies can carry the
                            // chip at once.
                            val courant = s.devis.enregistrementMtnMillis == mtn
                            // A click stores the copy's timestamp, not its index, so the selection
                            // is matched by time on the next recomposition.
                            Row(
                                Modifier.fillMaxWidth()
                                    .clip(RoundedCornerShape(9.dp))
                                    .background(if (choix) Pro.indigo.doux else Pro.surface)
                                    .border(1.dp, if (choix) Pro.indigo.fort else Pro.bordure, RoundedCornerShape(9.dp))
                                    .clickable { choisie = s.horodatage }
                                    .padding(9.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        stampHH(s.horodatage),
                                        color = Pro.texte, fontWeight = FontWeight.SemiBold, fontSize = 13.sp,
                                    )
                                    // This summary line shows the reason label, the number of
                                    // lines and the total. `maxLines = 1` keeps every row the same
                                    // height.
                                    Text(
                                        "${s.motif.libelle} · ${s.devis.lignes.size} ligne(s) · ${fmtPrix(s.devis.totalTtcCents)}",
                                        color = Pro.texteSecondaire, fontSize = 11.sp, maxLines = 1,
                                    )
                                }
                                if (courant) Chip("courant", Pro.succes, cliquable = false)
                            }
                        }
                    }
                    // A one-dp vertical rule separates the list from the preview.
                    Box(Modifier.width(1.dp).fillMaxHeight().background(Pro.bordure))
                    // Falls back to the most recent copy when nothing matches the choice.
                    val sel = sauvegardes.lastOrNull { it.horodatage == choisie } ?: sauvegardes.last()
                    // `lastOrNull` picks the later of any copies that share the chosen timestamp.
                    // The restore callback receives the copy resolved in this same composition.
                    ApercuSauvegarde(sel, actuel, Modifier.weight(1f).fillMaxHeight()) { onRestaurer(sel) }
                }
            }
        }
    }
}
