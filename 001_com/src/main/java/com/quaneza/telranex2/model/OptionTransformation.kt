/*
 * Pairs an integer value with its label, as a transformation option.
 */
package com.quaneza.telranex2.model

data class OptionTransformation(
    val valeur: Int,
    val libelle: String,
)
