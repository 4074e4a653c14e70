/*
 * Four exclusive states for a document: empty, loading, held with a name and optional thumbnail,
 * or failed with a message.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.ui.graphics.ImageBitmap

private sealed interface EtatDoc {
    data object Vide : EtatDoc
    data object Chargement : EtatDoc
    data class Depose(val nom: String, val miniature: ImageBitmap? = null) : EtatDoc
    data class Erreur(val message: String) : EtatDoc
}
