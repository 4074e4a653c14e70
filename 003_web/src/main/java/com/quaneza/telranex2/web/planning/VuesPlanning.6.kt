/*
 * Shows the day's schedule per technician: the slots are grouped by technician name, each
 * technician's slots are checked for overlaps, and three summary counters are shown above the
 * schedule body. The body depends on the available width. A narrow width gives one card per
 * technician. A wider width gives a time axis with hour backgrounds and one labelled row per
 * technician. The grouped map, the conflict set and the unassigned list are computed once per
 * composition and shared by both layouts.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.quaneza.telranex2.model.CreneauPlanning
import com.quaneza.telranex2.web.theme.Pro

/**
 * The keys are sorted and then rebuilt with associate, which keeps insertion order, so technicians
 * always appear in alphabetical order in both layouts.
 */
@Composable
fun VueTechniciens(creneaux: List<CreneauPlanning>, maintenant: Int?, onOuvrir: (CreneauPlanning) -> Unit) {
    // Regroupe par technicien (un créneau avec 2 techs est vu deux fois).
    val parTech = creneaux.flatMap { c -> c.techniciens.map { it to c } }
        .groupBy({ it.first }, { it.second })
        .entries.sortedBy { it.key }.associate { it.key to it.value }
    // A slot with an empty technician list produces no pair in the flatMap above, so it is absent
    // from parTech and is gathered here instead.
    val sansTech = creneaux.filter { it.techniciens.isEmpty() }
    // The same row height is passed to cards, labels and hour backgrounds so that their rows line
    // up.
    val hauteurLigne = 44.dp
    val libelle = 210.dp
    Column(
        Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp)).background(Pro.surface)
            .border(1.dp, Pro.bordure, RoundedCornerShape(12.dp)).verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // Conflit = un même technicien à deux endroits au même moment (chevauchement
        // entre ses créneaux) : on le signale dans le résumé des techniciens.
        val conflits = parTech.filter { (_, l) ->
            l.any { a -> l.any { b -> a.id != b.id && a.debutMin < b.finMin && b.debutMin < a.finMin } }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // This counts distinct technician names that hold at least one slot, not slots.
            Resume(parTech.size.toString(), "techniciens sur le terrain", Pro.primaire)
            // The overlap test uses strict bounds: 480–540 and 510–600 conflict, since 480<600 and
            // 510<540, while 480–540 and 540–600 do not, since 540<540 is false.
            Resume(conflits.size.toString(), "en double affectation", if (conflits.isEmpty()) Pro.vert.fort else Pro.rouge.fort)
            Resume(sansTech.size.toString(), "créneaux sans technicien", if (sansTech.isEmpty()) Pro.vert.fort else Pro.ambre.fort)
        }
        Spacer(Modifier.height(12.dp))
        // BoxWithConstraints provides maxWidth, which isCompact uses to choose between the card
        // layout and the axis layout.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Une ligne par technicien ; repli si la colonne est trop étroite.
            if (isCompact(maxWidth)) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    parTech.forEach { (tech, mes) ->
                        CarteTech(tech, mes, tech in conflits, hauteurLigne, maintenant, onOuvrir)
                    }
                    // The unassigned card is never flagged as a conflict, because its slots belong
                    // to nobody.
                    if (sansTech.isNotEmpty()) CarteTech("Non assignés", sansTech, false, hauteurLigne, maintenant, onOuvrir, sansTechLabel = true)
                }
            } else {
                Column(Modifier.fillMaxWidth()) {
                    EnTeteAxe(libelle)
                    Box {
                        repeat(1) { HeuresFond(hauteurLigne, maintenant) }
                        Column {
                            parTech.forEach { (tech, _) ->
                                LabelLigne(tech, hauteurLigne, warn = tech in conflits) {}
                            }
                            // In the axis layout, the unassigned row is always drawn with the
                            // warning style.
                            if (sansTech.isNotEmpty()) LabelLigne("Non assignés", hauteurLigne, warn = true) {}
                        }
                    }
                }
            }
        }
    }
}
