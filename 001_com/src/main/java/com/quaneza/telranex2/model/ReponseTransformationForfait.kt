/*
 * Models the outcomes of a forfait transformation as four sealed cases that each carry a message,
 * so a when over them needs no else branch.
 */
package com.quaneza.telranex2.model

sealed interface ReponseTransformationForfait {
    val message: String

    /**
     * Fields left out fall back to zero or an empty string, which cannot be told apart from those
     * values being supplied.
     */
    data class Succes(
        override val message: String,
        val modeApplique: String = "",
        val idDevis: Long = 0L,
        val montantHt: Double = 0.0,
        val designationTravaux: String = "",
        val pressionBar: Double = 0.0,
        val temperature: Double = 0.0
    ) : ReponseTransformationForfait

    data class AucuneModif(
        override val message: String
    ) : ReponseTransformationForfait

    data class Erreur(
        override val message: String,
        val code: String = ""
    ) : ReponseTransformationForfait

    /**
     * The three amounts default to null, so callers must handle a missing amount apart from a zero
     * one.
     */
    data class ChoixRequis(
        override val message: String,
        val type: String,
        val parametre: String,
        val question: String,
        val options: List<OptionTransformation>,
        val montantBaseHt: Double? = null,
        val montantPlusValueHt: Double? = null,
        val montantTotalAvecPvHt: Double? = null
    ) : ReponseTransformationForfait
}
