// Stand-in for the maker's carrier shipment types: a
// shipment as listed, and its detail, with the fields the project reads.
package com.quaneza.expexpress.geodis

/** Envoi tel que listé par le transporteur. */
data class EnvoiSimple(
    val noRecepisse: String? = null,
    val nomDest: String? = null,
    val codePostalDest: String? = null,
    val villeDest: String? = null,
    /** Date de départ ISO (yyyy-MM-dd). */
    val dateDepart: String? = null,
)

/** Détail d'un envoi. */
data class EnvoiDetail(
    val noRecepisse: String? = null,
    val destinataire: Destinataire? = null,
)

/** Destinataire d'un envoi. */
data class Destinataire(
    val nom: String? = null,
    val codePostal: String? = null,
    val ville: String? = null,
)
