/*
 * Declaration order fixes each tab's ordinal and its position in entries, and libelle holds the
 * text shown for the tab.
 */
package com.quaneza.telranex2.presentation

/** Les onglets d'un dossier, avec leur libellé. */
enum class OngletDossier(val libelle: String) {
    DEMANDE_INFOS("Demande d'infos"),
    BUREAU_ETUDES("Bureau d'études"),
    PRISES_COTES("Prise(s) de cotes"),
    CCPU("CCPU"),
    /**
     * A label can be shortened independently of the constant name, as with "Bilan d'int." here.
     */
    BILAN("Bilan d'int."),
    ATTACHEMENT("Attach."),
    FDS_FT("FDS / FT"),
    HAB_TECH("Hab.Tech"),
    JOURNAL("Journal / Alerts"),
}
