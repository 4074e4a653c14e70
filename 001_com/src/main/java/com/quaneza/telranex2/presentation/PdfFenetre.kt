/*
 * Models the window PDF as loading, available bytes, absent, or failed with a message.
 */
package com.quaneza.telranex2.presentation

/**
 * État du PDF de la fenêtre (PDF d'un document back-office — état d'affichage).
 *
 * Display states of a back-office PDF: loading, bytes received, no document on the server
 * side, or failure with a message.
 */
sealed interface PdfFenetre {
    data object Chargement : PdfFenetre
    class Disponible(val pdf: ByteArray) : PdfFenetre
    data object Absent : PdfFenetre
    data class Erreur(val message: String) : PdfFenetre
}
