/*
 * Saves a quote through the repository, then works out the stored snapshot and a message for the
 * user, with a fallback at each step when the save response lacks the quote, a number or a
 * message.
 */
package com.quaneza.telranex2.presentation

import com.quaneza.telranex2.data.repository.DossierRepository
import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.model.DevisLu

import java.util.concurrent.CancellationException

/**
 * Fait enregistrer le devis [d], puis le relit côté serveur si la réponse ne
 * le contient pas.
 *
 * - **Numéro** : préf. le numéro du devis renvoyé, sinon celui de la réponse,
 *   sinon `d.numero`.
 * - **Relecture** : un échec de relecture est ignoré ; à défaut, le devis saisi
 *   est repris avec ce numéro.
 * - **Message** : celui de la réponse, ou à défaut un message neutre portant
 *   le numéro.
 */
suspend fun DossierRepository.enregistrerEtRelire(
    d: Devis,
    utilisateur: String,
    journal: String?,
    indices: String?,
): Pair<DevisLu, String> {
    val saved = enregistrerDevis(d, utilisateur, journal, indices)
    // If the returned quote's numero does not parse as a Long, saved.numero is used, then the
    // entered numero.
    val numero = saved.devis?.devis?.numero?.toLongOrNull()
        ?: saved.numero
        ?: d.numero.toLongOrNull()
    // Relecture serveur : snapshot = ce qui a vraiment été stocké.
    val relu = saved.devis
        ?: numero?.let {
            try {
                devis(it)
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation still propagates and is not treated as a
                // failed reread.
                throw e
            } catch (e: Exception) {
                // Any other failure gives null, so the entered quote is used.
                null
            }
        }
        ?: DevisLu(d.copy(numero = numero?.toString() ?: d.numero), journal, indices)
    // Only an empty message is replaced.
    val message = saved.message.ifEmpty {
        "Devis N° ${relu.devis.numero} enregistré"
    }
    return relu to message
}
