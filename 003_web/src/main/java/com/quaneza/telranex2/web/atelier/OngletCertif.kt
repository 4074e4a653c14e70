package com.quaneza.telranex2.web.atelier

/** Les onglets du sous-menu Certificats. */
internal enum class OngletCertif { TOLES, TIGES_ECROUS, ETIQUETTES, LISTING }
