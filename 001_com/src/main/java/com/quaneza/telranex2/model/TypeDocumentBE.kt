/*
 * Lists document kinds, each with a display label; kotlinx serialization encodes the constant
 * name, not the label.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

@Serializable
enum class TypeDocumentBE(val libelle: String) {
    /**
     * Declaration order sets each constant's ordinal and the order of entries.
     */
    DEVIS_INITIAL("Devis initial"),
    FEUILLE_SAISIE("Feuille de saisie"),
    NDC_R0("NDC- R0"),
    DEBIT_MATIERE("Débit mat."),
    PLAN_FAB("Plan de fab"),
    QMOS_QS("QMOS / QS"),
    CDE_INITIALE_R0("Cde initial R0"),
    MODE_OPERATOIRE("Mode opératoire"),
    POINTAGE_JUSTIF_CLIENT("Pointage/ Justif client"),
    PV_RESSUAGE("PV de ressuage")
}
