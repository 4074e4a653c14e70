/*
 * Enumerates the actions on a case file; each constant carries its own display text in libelle, so
 * the text shown can differ from the constant name, as with EXPORT_DOSSIER_TECH.
 */
package com.quaneza.telranex2.web.dossier

/**
 * Actions disponibles sur un dossier, avec leur libellé affiché.
 */
enum class ActionDossier(val libelle: String) {
    QUITTER("Quitter dossier"),
    ENREGISTRER("Enregistrer"),
    IMPRIMER("Imprimer"),
    EXPORT_DOSSIER_TECH("Env. Dossier"),
    ENVOI_DEVIS_NDC("Env. Devis / NDC"),
    PLANIFIER("Planifier Inter."),
    ACCORD_FAB("Accord fab/Prod"),
    GPS("Visu Pos. GPS"),
    CHIFFRAGE("Chiffrage"),
    INJECTION_FAB("Injection / Fab"),
    STATUT("Statut dossier"),
}
