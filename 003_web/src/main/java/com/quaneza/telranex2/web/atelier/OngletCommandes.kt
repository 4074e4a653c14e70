package com.quaneza.telranex2.web.atelier

/** Les onglets du sous-menu Commandes. */
internal enum class OngletCommandes { COMMANDES, DEMANDES_PRIX, FOURNISSEURS, PRODUITS }
