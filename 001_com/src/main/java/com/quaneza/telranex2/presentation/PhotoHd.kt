/*
 * Loading states of an HD photo, each carrying its idPhoto.
 */
package com.quaneza.telranex2.presentation

/**
 * État de la photo HD.
 *
 * `Chargement` → soit `Disponible` (jpeg chargé), soit `Absente` (pas de
 * photo), soit `Erreur` (avec un message).
 */
sealed interface PhotoHd {
    val idPhoto: Long

    data class Chargement(override val idPhoto: Long) : PhotoHd
    /**
     * As a plain class, Disponible compares by reference, even when the jpeg bytes match.
     */
    class Disponible(override val idPhoto: Long, val jpeg: ByteArray) : PhotoHd
    data class Absente(override val idPhoto: Long) : PhotoHd
    data class Erreur(override val idPhoto: Long, val message: String) : PhotoHd
}
