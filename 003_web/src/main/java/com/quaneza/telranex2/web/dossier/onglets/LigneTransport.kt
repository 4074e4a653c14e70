package com.quaneza.telranex2.web.dossier.onglets

/** Une ligne de transport : désignation, MO/FO, quantité et prix de vente. */
data class LigneTransport(val designation: String, val moFo: String, val quantite: Double, val prixVente: Double)
