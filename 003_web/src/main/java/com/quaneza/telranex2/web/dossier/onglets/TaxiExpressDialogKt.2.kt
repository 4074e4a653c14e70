/*
 * Helpers for a dialog where the user picks a commune, department and weight, then adds a priced
 * transport line. All state lives in MutableState holders owned by the caller. The input handlers
 * and chips each write one holder, and onAjouterClick reads them together to build the label and
 * amount passed to onAjouter.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaneza.telranex2.model.CommuneTrouvee
import com.quaneza.telranex2.model.CourseCoursier
import com.quaneza.telranex2.web.theme.Pro

private fun onRechercheChange(recherche: MutableState<String>, it: String) {
    recherche.value = it
}

// Sort keys for the course table columns.
private fun cleDestination(it: CourseCoursier): Comparable<*>? = it.destination

private fun cleTypeCourse(it: CourseCoursier): Comparable<*>? = it.typeCourse

private fun cleAchat(it: CourseCoursier): Comparable<*>? = it.achatHorsCarburant

/**
 * Only the idLigne of the chosen course is stored, not the course object.
 */
private fun onCourseChoisie(choisie: MutableState<Long>, it: CourseCoursier) {
    choisie.value = it.idLigne
}

private fun onVilleChange(ville: MutableState<String>, it: String) {
    ville.value = it
}

@Composable
internal fun FlowRowScope.communeChips(
    communes: MutableState<List<CommuneTrouvee>>,
    communeChoisie: MutableState<CommuneTrouvee?>,
    departement: MutableState<String>,
) {
    // A chip is highlighted when its commune equals the chosen one by ==.
    communes.value.forEach { c ->
        val choisie = c == communeChoisie.value
        Text(
            text = "${c.nom} (${c.codePostal})",
            color = if (choisie) Color.White else Pro.texte2,
            fontSize = 12.sp,
            fontWeight = if (choisie) FontWeight.Bold else FontWeight.Medium,
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(if (choisie) Pro.primaire else Pro.surface)
                .border(1.dp, if (choisie) Pro.primaire else Pro.bordure, RoundedCornerShape(14.dp))
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable {
                    communeChoisie.value = c
                    // Pads the department to two characters, so 1 becomes "01" and 75 stays "75".
                    // This is the same form that onAjouterClick compares against.
                    departement.value = "${c.departement}".padStart(2, '0')
                }
                .padding(horizontal = 10.dp, vertical = 5.dp),
        )
    }
}

// Accepts at most two digits.
internal fun onDepartementChange(departement: MutableState<String>, v: String) {
    // An empty string passes, because all() is true on no characters, so the field can be cleared.
    // Rejected input leaves the value unchanged.
    if (v.length <= 2 && v.all { it.isDigit() }) {
        departement.value = v
    }
}

// Accepts at most six digits.
internal fun onPoidsChange(poids: MutableState<String>, v: String) {
    // As with the department, an empty value is accepted and any non-digit input is ignored.
    if (v.length <= 6 && v.all { it.isDigit() }) {
        poids.value = v
    }
}

// The commune name is only used when it belongs to the entered department.
internal fun onAjouterClick(
    onAjouter: (String, Double) -> Unit,
    achat: Double,
    k: Double,
    communeChoisie: MutableState<CommuneTrouvee?>,
    departement: MutableState<String>,
    poids: MutableState<String>,
) {
    // Both sides are padded before comparing, so commune department 1 matches typed "1" or "01".
    // With no chosen commune or a mismatch, the label names only the department.
    val lieu = communeChoisie.value
        ?.takeIf { "${it.departement}".padStart(2, '0') == departement.value.trim().padStart(2, '0') }
        ?.let { "${it.nom} (${departement.value.trim()})" }
        ?: "d\u00e9partement ${departement.value.trim()}"
    // The amount is achat times k, passed through arrondi2. The label reads "Transport GEODIS –
    // place – weight kg", using the trimmed weight text.
    onAjouter("Transport GEODIS \u2013 $lieu \u2013 ${poids.value.trim()} kg", arrondi2(achat * k))
}
