/*
 * Holds every field of one request as a single immutable, serializable value, grouped into general
 * details, fluid data, leak location, site conditions, means, and the closing intervention, order
 * and validation blocks. Nested sections are their own objects, so an edit to one is made by
 * copying that section and then copying the whole.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a no-argument instance is a blank form and decoding accepts
 * input that leaves fields out. The numeric fluid values and etatDossier stay null until entered
 * rather than reading as zero.
 */
@Serializable
data class DemandeInfos(
    // Général
    val civiliteDemandeur: String = "M.",
    val demandeur: String = "",
    val date: String = "",
    val unite: String = "",
    val numeroAppareil: String = "",
    val numeroDossier: String = "",

    // Fluide
    val designationFluide: String = "",
    val pressionService: Double? = null,
    val pressionCalcul: Double? = null,
    val temperatureService: Double? = null,
    val temperatureCalcul: Double? = null,
    val cmrOuDangereux: Boolean = false,
    val fdsTransmiseParClient: Boolean = false,
    val fluideReferenceQuaneZa: Boolean = false,

    // Emplacement / installation
    val assemblageBoulonne: AssemblageBoulonne = AssemblageBoulonne(),
    val vanne: Vanne = Vanne(),
    val presseEtoupe: PresseEtoupe = PresseEtoupe(),
    val canalisation: Boolean = false,
    val autreAccessoire: Boolean = false,
    val canalisationAccessoire: CanalisationAccessoire = CanalisationAccessoire(),
    val autreTypeFuite: String = "",

    // Conditions site
    val conditionsSite: ConditionsSite = ConditionsSite(),

    // Moyens d'intervention
    val moyens: MoyensIntervention = MoyensIntervention(),

    // Observations + intervention + commande + validation
    val observations: String = "",
    val intervention: InterventionPrevue = InterventionPrevue(),
    val commande: CommandeClient = CommandeClient(),
    val validation: Validation = Validation(),

    val archive: Boolean = false,
    val etatDossier: Int? = null
)
