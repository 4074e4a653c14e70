/*
 * Reads the Telranex2 planning from the web service and builds the JSON bodies for planning
 * changes. planningJour and fichePlanning fetch raw text through lireTexte on a path relative to
 * the service, then decode it with the shared json instance. corpsFichePlanning makes no request
 * and only turns a ModificationPlanning into a JSON string.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.CreneauPlanning
import com.quaneza.telranex2.model.CreneauPlanningJson
import com.quaneza.telranex2.model.FichePlanning
import com.quaneza.telranex2.model.ModificationPlanning
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Client de l'API du web service Telranex2.
 */
class TelranexApi(
    private val baseUrl: String,
    private val empreinte: Empreinte,
    private val jeton: Jeton,
    private val json: Json,
    private val dossierLogs: String? = null,
) {

    /**
     * Récupère le planning de tous les secteurs à la date indiquée.
     * Une réponse vide ou `null` donne une liste vide.
     */
    suspend fun planningJour(date: String): List<CreneauPlanning> {
        val texte = lireTexte("planning_au_jour_tout_secteur/$date").trim()
        // A blank body or the literal text null is handled before it reaches the decoder, which
        // expects a JSON array.
        if (texte.isEmpty() || texte == "null") return emptyList()
        return json
            .decodeFromString(ListSerializer(CreneauPlanningJson.serializer()), texte)
            .map { it.versCreneau() }
    }

    /**
     * There is no empty-response guard here, so a blank or null body goes straight to the decoder
     * and fails there.
     */
    suspend fun fichePlanning(id: Long): FichePlanning =
        json.decodeFromString(
            FichePlanning.serializer(),
            lireTexte("affiche_fiche_planning/$id").trim(),
        )

    /**
     * Construit le corps JSON d'une modification de fiche planning.
     * `secteur` est `{id, nom}`.
     */
    fun corpsFichePlanning(m: ModificationPlanning, utilisateur: String): String =
        buildJsonObject {
            put("id_planning_intervention", m.id)
            put("niveau_importance", m.importance)
            put("date_intervention_reelle", m.date)
            // The date and the start time are concatenated and then parsed as a Long, so both must
            // be digits only or toLong throws.
            put("date_heure_debut", (m.date + m.heureDebut).toLong())
            // The end uses dateFin rather than date, so an intervention can end on a different day
            // from its start.
            put("date_heure_fin", (m.dateFin + m.heureFin).toLong())
            put("heure_debut", m.heureDebut)
            put("heure_fin", m.heureFin)
            put("secteur", buildJsonObject {
                put("id", m.secteur.id)
                put("nom", m.secteur.nom)
            })
            // Only the requester name is trimmed; the other text fields are sent as given.
            put("demandeur", m.demandeur.trim())
            put("descriptif_court", m.descriptif)
            put("activites", buildJsonObject {
                put("colmatage", m.activites.colmatage)
                put("obturation", m.activites.obturation)
                put("resine", m.activites.resine)
                put("prise_de_cote", m.activites.priseDeCote)
            })
            putJsonArray("types_intervention") {
                // Only the id of each intervention type is sent, not the whole object.
                m.typesIntervention.forEach { add(it.id) }
            }
            putJsonArray("techniciens_affectes") {
                // Each entry is destructured into the planning technician id and the employee
                // record, and only the employee's idSalarie is kept.
                m.techniciens.forEach { (idTech, salarie) ->
                    add(buildJsonObject {
                        put("id_tech_planning", idTech)
                        put("id_salarie", salarie.idSalarie)
                    })
                }
            }
            put("modifie_par", utilisateur)
        }.toString()

}
