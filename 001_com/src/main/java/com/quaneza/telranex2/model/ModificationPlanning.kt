/*
 * Holds one planning change and derives a CRLF-joined text of unit, appliance, non-blank remark
 * lines and intervention designations.
 */
package com.quaneza.telranex2.model

data class ModificationPlanning(
    val id: Long,
    val importance: Int,
    val date: String,
    val dateFin: String,
    val secteur: SecteurPlanning,
    val heureDebut: String,
    val heureFin: String,
    val demandeur: String,
    val unite: String,
    val appareil: String,
    val remarques: String,
    val activites: ActivitesPlanning,
    val typesIntervention: List<TypeInterventionPlanning>,
    val techniciens: List<Pair<Long, SalariePlanning>>
) {
    val descriptif: String
        get() {
            val lignes = mutableListOf<String>()
            lignes.add("Unité : ${unite.trim()}")
            lignes.add("Appareil : ${appareil.trim()}")
            // Carriage returns are stripped before splitting so CRLF remarks split cleanly, and
            // blank lines are dropped, e.g. "a\r\n\r\n b" gives "a" and "b".
            val remarques = remarques.replace("\r", "").lines()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            lignes.addAll(remarques)
            val interventions = typesIntervention
                .map { it.designation.trim() }
                .filter { it.isNotEmpty() }
            if (interventions.isNotEmpty()) {
                // Designations share one line, e.g. "Fuite" and "Pose" give "Fuite + Pose"; no
                // line is added when all are blank.
                lignes.add(interventions.joinToString(" + "))
            }
            return lignes.joinToString("\r\n")
        }
}
