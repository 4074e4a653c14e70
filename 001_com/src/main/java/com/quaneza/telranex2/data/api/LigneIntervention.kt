package com.quaneza.telranex2.data.api

/**
 * Une ligne d'intervention : demande, dossier, client, salarie, date de debut et activite.
 */
data class LigneIntervention(
    val numDi: Long,
    val numDossier: String,
    val client: String,
    val salarie: String,
    val dateDebut: String,
    val activite: String,
)
