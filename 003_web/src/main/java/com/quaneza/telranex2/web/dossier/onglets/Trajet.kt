/*
 * Holds one trip's editable state as Compose snapshot state, so composables reading a field
 * recompose when it changes.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quaneza.telranex2.model.Itineraire

/** État d'un trajet. */
internal class Trajet(
    val id: Int,
    agence: String,
    depart: String,
    vehicule: Vehicule,
    techniciens: Double,
) {
    var agence by mutableStateOf(agence)
    var depart by mutableStateOf(depart)
    var vehicule by mutableStateOf(vehicule)
    /**
     * Numeric fields are nullable so they can hold no value. Vehicles and round trips start at
     * 1.0, while tolls start at null.
     */
    var vehicules by mutableStateOf<Double?>(1.0)
    var techniciens by mutableStateOf<Double?>(techniciens)
    var allersRetours by mutableStateOf<Double?>(1.0)
    var peagesAller by mutableStateOf<Double?>(null)
    var itineraire by mutableStateOf<Itineraire?>(null)
    var calcul by mutableStateOf(0)
    var enCours by mutableStateOf(false)
    var erreur by mutableStateOf<String?>(null)
}
