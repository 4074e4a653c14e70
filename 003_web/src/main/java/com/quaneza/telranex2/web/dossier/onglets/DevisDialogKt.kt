/*
 * Loads the quote's PDF by number and maps the outcome to a PdfFenetre state that the dialog
 * displays.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.runtime.MutableState
import com.quaneza.telranex2.presentation.PdfFenetre
import java.util.concurrent.CancellationException

/** Charge l'aperçu PDF du devis : disponible, absent ou en erreur. */
internal suspend fun chargerApercuDevis(
    charger: suspend (Long?) -> ByteArray?,
    numero: Long?,
    apercu: MutableState<PdfFenetre>,
) {
    val fenetre = try {
        // A null result from charger means no PDF exists and is shown as Absent.
        charger(numero)?.let { PdfFenetre.Disponible(it) } ?: PdfFenetre.Absent
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        PdfFenetre.Erreur(e.message ?: "erreur réseau")
    }
    // The state is written once, after success or failure is known.
    apercu.value = fenetre
}
