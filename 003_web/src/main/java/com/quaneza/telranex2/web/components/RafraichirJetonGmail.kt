/*
 * Asks GmailAuth for a token again, passing true.
 */
package com.quaneza.telranex2.web.components

import com.quaneza.atelierpresto.GmailAuth

/** Redemande un jeton Gmail en forçant le consentement. */
suspend fun rafraichirJetonGmail(auth: GmailAuth) {
    auth.jeton(true)
}
