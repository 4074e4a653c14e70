/*
 * Immutable value pairing a commune's name and postal code with an integer department number.
 */
package com.quaneza.telranex2.model

data class CommuneTrouvee(val nom: String, val codePostal: String, val departement: Int)
