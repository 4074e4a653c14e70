/*
 * Shows the start and end dates of a planning form, each as a formatted label plus a calendar
 * button, and keeps the end date in step with a duration in days. Both dates live in shared
 * MutableState strings holding ISO dates, so the caller and these helpers read and write the same
 * values. applyDuree turns the start date into a day count and writes back the end date.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaneza.expexpress.data.dateIsoDepuisJours
import com.quaneza.expexpress.data.joursDepuisDateIso
import com.quaneza.telranex2.web.components.BoutonCalendrier
import com.quaneza.telranex2.web.theme.Pro

// Start and end date fields of the planning form, each with its calendar button.
@Composable
private fun FlowRowScope.FicheDates(
    duree: Int,
    dateIso: androidx.compose.runtime.MutableState<String>,
    dateFinIso: androidx.compose.runtime.MutableState<String>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Début", color = Pro.discret, fontSize = 12.sp, modifier = Modifier.width(40.dp))
        Text(formatDateFr(readDateIso(dateIso)), color = Pro.texte, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.width(92.dp))
        // The callback is remembered with duree as a key, so a new duration gives a new lambda
        // instead of one that keeps the old duree.
        BoutonCalendrier(valeurIso = readDateIso(dateIso), onChange = remember(duree, dateIso, dateFinIso) { { it: String -> onDebutChanged(duree, dateIso, dateFinIso, it) } })
        Spacer(Modifier.width(18.dp))
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Fin", color = Pro.discret, fontSize = 12.sp, modifier = Modifier.width(30.dp))
        Text(formatDateFr(readDateFinIso(dateFinIso)), color = Pro.texte, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.width(92.dp))
        // Only dateFinIso is a key because this callback reads nothing else.
        BoutonCalendrier(valeurIso = readDateFinIso(dateFinIso), onChange = remember(dateFinIso) { { it: String -> onFinChanged(dateFinIso, it) } })
    }
}

// Sets the end date so that the period from the start date lasts the given number of days.
private fun applyDuree(
    dateIso: androidx.compose.runtime.MutableState<String>,
    duree: Int,
    dateFinIso: androidx.compose.runtime.MutableState<String>,
) {
    // If the start date gives no day count (null), the function returns and leaves the end date
    // unchanged.
    val debut = joursDepuisDateIso(readDateIso(dateIso)) ?: return
    // The minus one counts both ends of the period: start day 100 with duree 3 gives day 102 (days
    // 100, 101, 102), and duree 1 makes the end equal the start.
    writeDateFinIso(dateFinIso, dateIsoDepuisJours(debut + duree - 1L))
}
