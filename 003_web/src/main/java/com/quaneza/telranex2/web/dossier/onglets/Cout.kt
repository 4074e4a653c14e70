/*
 * Groups the figures for one trip's cost and sums the charged amounts.
 */
package com.quaneza.telranex2.web.dossier.onglets

/** Coût d'un déplacement. */
internal class Cout(
    val metresTotal: Double,
    val secondesTotal: Double,
    val litres: Double,
    val carburant: Double,
    val peages: Double,
    val heuresHommes: Double,
    val temps: Double?,
) {
    /**
     * A null temps counts as zero: 30 fuel plus 12 tolls gives 42.
     */
    val total: Double get() = carburant + peages + (temps ?: 0.0)
}
