/*
 * Runs when a quote editor leaves composition and reads two shared states to choose between saving
 * the quote and discarding its stored journal and indices.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.model.MotifSauvegarde
import com.quaneza.telranex2.model.cleJournal

/** Lors de la fermeture :
 *  - Inchangé depuis le dernier enregistrement : le journal et les indices du devis sont effacés.
 *  - Changé ou jamais enregistré : on sauvegarde avec le motif FERMETURE. */
internal class SauvegardeAutoDispose(
    private val auto: SauvegardeAuto,
    private val dernierEnregistre: State<Devis?>,
    private val courant: State<Devis>,
) : DisposableEffectResult {
    override fun dispose() {
        // The null check keeps a never-saved quote from passing as unchanged, and the comparison
        // uses Devis's equals.
        if (dernierEnregistre.value != null && courant.value == dernierEnregistre.value) {
            JournauxDevis.effacer(courant.value.cleJournal())
            JournauxDevis.effacer(GestionIndices.cle(courant.value.numero))
        } else {
            auto.sauvegarder(courant.value, MotifSauvegarde.FERMETURE)
        }
    }
}
