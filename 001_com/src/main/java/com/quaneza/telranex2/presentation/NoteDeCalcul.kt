/*
 * Tracks the PDF as not loaded, loading, available bytes, error, or absent.
 */
package com.quaneza.telranex2.presentation

/** État de la note de calcul du dossier (PDF). */
sealed interface NoteDeCalcul {
    data object NonChargee : NoteDeCalcul
    data object Chargement : NoteDeCalcul
    /**
     * This is a plain class, so equality is by reference and the bytes are never compared.
     */
    class Disponible(val pdf: ByteArray) : NoteDeCalcul
    data class Erreur(val message: String) : NoteDeCalcul
    data object Absente : NoteDeCalcul
}
