package com.quaneza.telranex2.web.presence

/** Paramètres de présence : url, clé et poste. */
data class ConfigPresence(val url: String, val cle: String, val poste: String)
