package com.quaneza.telranex2.web.atelier

/** Les onglets du sous-menu Certificats. */
private enum class OngletCertif { TOLES, TIGES_ECROUS, ETIQUETTES, LISTING }
