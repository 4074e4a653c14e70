/*
 * Models loading a single attachment's PDF as one of four states.
 */
package com.quaneza.telranex2.presentation

/**
 * État du PDF d'une pièce jointe.
 */
sealed interface PdfAttachement {
    /**
     * Every state carries the id of the attachment it describes.
     */
    val idAttachement: Long
    data class Chargement(override val idAttachement: Long) : PdfAttachement
    /**
     * Being a plain class, equality compares instances, not PDF bytes.
     */
    class Disponible(override val idAttachement: Long, val pdf: ByteArray) : PdfAttachement
    data class Absent(override val idAttachement: Long) : PdfAttachement
    data class Erreur(override val idAttachement: Long, val message: String) : PdfAttachement
}
