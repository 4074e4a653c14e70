/*
 * Keeps the light/dark appearance as Compose state shared by this module and the two others. The
 * stored choice is read on first use, choisir updates and saves it, and sombre turns it into a
 * boolean, using systemeSombre under AUTO.
 */
package com.quaneza.telranex2.web.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quaneza.atelierpresto.loadSetting
import com.quaneza.atelierpresto.saveSetting
import com.quaneza.atelierpresto.ui.ApparenceAtelier
import com.quaneza.expexpress.ui.ApparenceExpExpress

object Apparence {
    private const val CLE = "telranex.theme"

    /**
     * A missing setting and an unknown stored name both fall back to AUTO, because valueOf throws
     * on an unknown name and runCatching turns that into null.
     */
    var choix: ChoixTheme by mutableStateOf(
        runCatching { loadSetting(CLE)?.let { ChoixTheme.valueOf(it) } }.getOrNull() ?: ChoixTheme.AUTO
    )
        private set

    init {
        // Les deux autres modules branchent leur propre supplier sur CETTE apparence :
        // tout bascule Clair/Sombre en même temps.
        ApparenceAtelier.setSombre { sombre }
        ApparenceExpExpress.setSombre { sombre }
    }

    /** Thème sombre du système, utilisé en mode AUTO. */
    internal var systemeSombre: Boolean by mutableStateOf(false)

    /** Apparence effective selon le choix. */
    val sombre: Boolean
        get() = when (choix) {
            ChoixTheme.CLAIR -> false
            ChoixTheme.SOMBRE -> true
            ChoixTheme.AUTO -> systemeSombre
        }

    fun choisir(c: ChoixTheme) {
        choix = c
        // A failed save is swallowed, so the new choice still holds in memory for the session.
        runCatching { saveSetting(CLE, c.name) }
    }
}
