/*
 * Holds one company's quote count and amount, plus its signed count and amount.
 */
package com.quaneza.telranex2.web.devis

/**
 * taux is signes as a whole percent of devis, truncated: 2 of 3 gives 66, and 0 when devis is 0.
 */
internal data class StatClient(
    val societe: String, val devis: Int, val montant: Double, val signes: Int, val montantSigne: Double,
) { val taux: Int get() = if (devis == 0) 0 else signes * 100 / devis }
