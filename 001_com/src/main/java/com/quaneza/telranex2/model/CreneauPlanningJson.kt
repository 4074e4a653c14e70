/*
 * Decodes one planning slot from a JSON payload and converts it into a CreneauPlanning, cleaning
 * up its text fields on the way.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial names bind each property to its snake_case JSON key, and when a key is absent the
 * property keeps its default instead of decoding failing.
 */
@Serializable
data class CreneauPlanningJson(
    @SerialName("id_planning") val id: Long = 0L,
    @SerialName("titre_planning") val titre: String = "",
    @SerialName("descriptif") val descriptif: String = "",
    @SerialName("categorie") val categorie: Int = 0,
    @SerialName("importance") val importance: Int = 0,
    @SerialName("date_debut") val dateDebut: String = "",
    @SerialName("date_fin") val dateFin: String = "",
    @SerialName("lieu") val lieu: String = "",
    @SerialName("export") val export: Boolean = false,
    @SerialName("imputation") val imputation: String = "",
    @SerialName("liste_tech") val listeTech: String = "",
    @SerialName("bPrise_de_cote") val priseDeCote: Boolean = false
) {
    /**
     * Arguments are positional, so their order must match CreneauPlanning's constructor. Here
     * export comes after priseDeCote, unlike the field order above. In descriptif, carriage
     * returns are removed before trimming, so "a\r\nb" becomes "a\nb".
     */
    fun versCreneau(): CreneauPlanning = CreneauPlanning(
        id,
        titre.trim(),
        descriptif.replace("\r", "").trim(),
        categorie,
        importance,
        heure(dateDebut),
        heure(dateFin),
        lieu.trim(),
        imputation.trim(),
        techniciens(listeTech),
        priseDeCote,
        export
    )
}
