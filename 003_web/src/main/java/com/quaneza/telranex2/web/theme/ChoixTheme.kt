package com.quaneza.telranex2.web.theme

/** Choix utilisateur d'apparence, persisté dans les réglages. */
enum class ChoixTheme(val libelle: String) { CLAIR("Clair"), SOMBRE("Sombre"), AUTO("Auto") }
