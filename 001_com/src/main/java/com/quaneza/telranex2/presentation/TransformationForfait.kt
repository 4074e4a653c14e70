package com.quaneza.telranex2.presentation

import com.quaneza.telranex2.model.ReponseTransformationForfait

/**
 * État d'un flux de transformation forfaitaire.
 *
 * - [choix] : réponses saisies.
 * - [question] : question requise, `null` s'il n'y en a pas.
 * - [enCours] : un appel est en cours.
 */
data class TransformationForfait(
    val idAttachement: Long,
    val numeroReinjection: Int,
    val choix: Map<String, Int> = emptyMap(),
    val question: ReponseTransformationForfait.ChoixRequis? = null,
    val enCours: Boolean = false,
)
