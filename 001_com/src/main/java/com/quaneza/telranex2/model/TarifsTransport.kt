package com.quaneza.telranex2.model

/**
 * Fournisseurs de tarifs et de données de transport, appelés à la demande.
 */
class TarifsTransport(
    /** Prix des coursiers. */
    val coursiers: suspend () -> PrixCoursiers,
    /** Prix Géodis selon deux dimensions entières. */
    val geodis: suspend (hauteurCm: Int, poidsKg: Int) -> Double?,
    /** Recherche de communes à partir d'un texte. */
    val communes: suspend (q: String) -> List<CommuneTrouvee>,
    /** Itinéraire entre deux adresses. */
    val itineraire: (suspend (depart: String, arrivee: String) -> Itineraire?)? = null,
    /** Rendu d'une carte à partir de tracés de points, aux dimensions données. */
    val carte: (suspend (trajets: List<List<Pair<Double, Double>>>, largeur: Int, hauteur: Int) -> ByteArray?)? = null,
    /** Prix des carburants. */
    val carburants: (suspend () -> PrixCarburants?)? = null
)
