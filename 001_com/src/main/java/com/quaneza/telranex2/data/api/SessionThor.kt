/*
 * An open THOR session: the token sent as bearer on every call and the user's display name.
 */
package com.quaneza.telranex2.data.api

data class SessionThor(
    val jeton: String,
    val nom: String,
)
