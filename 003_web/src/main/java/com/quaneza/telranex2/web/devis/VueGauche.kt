package com.quaneza.telranex2.web.devis

/**
 * Lists the two groupings offered, by day or by client, with labels.
 */
internal enum class VueGauche(val libelle: String) { JOURS("Par jour"), CLIENTS("Par client") }
