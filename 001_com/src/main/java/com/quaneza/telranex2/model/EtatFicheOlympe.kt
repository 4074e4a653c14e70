/*
 * Gives each Olympe sheet state its display label; it carries no numeric code.
 */
package com.quaneza.telranex2.model

/** État des fiches sur Olympe. */
enum class EtatFicheOlympe(val libelle: String) {
    EN_ATTENTE("En attente"),
    BON_POUR_COMPTA("Bon pour compta"),
    TERMINE("Terminé"),
    NON_RENSEIGNE("Non renseigné"),
}
