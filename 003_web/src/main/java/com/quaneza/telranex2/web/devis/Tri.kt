/*
 * Lists the two quote sort orders, each with its display label.
 */
package com.quaneza.telranex2.web.devis

internal enum class Tri(val libelle: String) { DATE("Plus récents"), MONTANT("Montant") }
