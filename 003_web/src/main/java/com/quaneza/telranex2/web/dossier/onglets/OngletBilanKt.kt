/*
 * Renders part of an intervention review form and builds the update functions that change its
 * Renforts values. Edits never change state in place. Each one hands onModifier a function that
 * maps the old value to a new copy, and the caller applies it to whatever value it currently
 * holds. The composable uses this for the paste-volume switch and its comment. The Renforts
 * helpers either call onModifier directly or return receiver lambdas that the caller invokes
 * later.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.web.components.VChamp
import com.quaneza.telranex2.web.components.VInterrupteur


private fun updateRenfortsText(onModifier: ((com.quaneza.telranex2.model.Renforts) -> com.quaneza.telranex2.model.Renforts) -> Unit, v: String) {
    // Only texte changes; copy keeps every other field of the Renforts.
    onModifier({ it.copy(texte = v) })
}

private fun updateRenfortsNumber(onModifier: ((com.quaneza.telranex2.model.Renforts) -> com.quaneza.telranex2.model.Renforts) -> Unit, v: Int?) {
    // A null count is stored as 0, so an empty field and a typed 0 give the same nombre.
    onModifier({ it.copy(nombre = v ?: 0) })
}

// Cell updaters: each one sets a single renforts counter to the given value.
private fun renfortsCas1Update(v: Int): com.quaneza.telranex2.model.Renforts.() -> com.quaneza.telranex2.model.Renforts {
    // The lambda is returned unapplied. For example, renfortsCas1Update(3) run on a Renforts with
    // cas1 = 0 yields a copy with cas1 = 3 and cas2 to cas8 unchanged.
    return { copy(cas1 = v) }
}

private fun renfortsCas2Update(v: Int): com.quaneza.telranex2.model.Renforts.() -> com.quaneza.telranex2.model.Renforts {
    return { copy(cas2 = v) }
}

private fun renfortsCas3Update(v: Int): com.quaneza.telranex2.model.Renforts.() -> com.quaneza.telranex2.model.Renforts {
    return { copy(cas3 = v) }
}

private fun renfortsCas4Update(v: Int): com.quaneza.telranex2.model.Renforts.() -> com.quaneza.telranex2.model.Renforts {
    return { copy(cas4 = v) }
}

private fun renfortsCas5Update(v: Int): com.quaneza.telranex2.model.Renforts.() -> com.quaneza.telranex2.model.Renforts {
    return { copy(cas5 = v) }
}

private fun renfortsCas6Update(v: Int): com.quaneza.telranex2.model.Renforts.() -> com.quaneza.telranex2.model.Renforts {
    return { copy(cas6 = v) }
}

private fun renfortsCas7Update(v: Int): com.quaneza.telranex2.model.Renforts.() -> com.quaneza.telranex2.model.Renforts {
    return { copy(cas7 = v) }
}

private fun renfortsCas8Update(v: Int): com.quaneza.telranex2.model.Renforts.() -> com.quaneza.telranex2.model.Renforts {
    // Same pattern for the last counter; v is a non-null Int, so no null-to-zero mapping happens
    // here.
    return { copy(cas8 = v) }
}
