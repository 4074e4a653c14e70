/*
 * Immutable planning slot record; as a data class, equality compares every field, including the
 * technicians list in order.
 */
package com.quaneza.telranex2.model

data class CreneauPlanning(
    val id: Long,
    val titre: String,
    val descriptif: String,
    val categorie: Int,
    val importance: Int,
    val heureDebut: String,
    val heureFin: String,
    val lieu: String,
    val imputation: String,
    val techniciens: List<String>,
    val priseDeCote: Boolean,
    val export: Boolean
)
