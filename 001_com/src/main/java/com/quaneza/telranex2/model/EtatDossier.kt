/*
 * Pairs each dossier state with a numeric code and display label, and maps a code back to its
 * state.
 */
package com.quaneza.telranex2.model

/**
 * États d'un dossier, chacun avec son code numérique et son libellé affiché.
 */
enum class EtatDossier(val code: Int, val libelle: String) {
    EN_COURS(1, "En cours"),
    ANNULE(2, "Annulé"),
    TERMINE(3, "Terminé"),
    VERIF_QUALITE(4, "Vérif. qualité"),
    A_CLASSER(5, "À classer"),
    ATTENTE_CLIENT(6, "Attente retour client"),
    BON_POUR_ENVOI(7, "Bon pour envoi"),
    REINJECTION_NON_SIGNEE(8, "Réinjection non signée");

    /**
     * A null or unmatched code, such as 9, finds no entry and yields null.
     */
    companion object {
        /** Retrouve l'état correspondant à [code], ou `null` si aucun ne correspond. */
        fun depuisCode(code: Int?): EtatDossier? = entries.firstOrNull { it.code == code }
    }
}
