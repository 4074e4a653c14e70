/*
 * Delegates forgetting the Gmail connection to GmailAuth.oublier.
 */
package com.quaneza.telranex2.web.components

import com.quaneza.atelierpresto.GmailAuth

/** Oublie la connexion Gmail. */
suspend fun oublierGmail(auth: GmailAuth) {
    auth.oublier()
}
