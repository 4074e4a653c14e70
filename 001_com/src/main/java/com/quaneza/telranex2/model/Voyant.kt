/*
 * Turns nullable integer codes into indicator colours through two companion factories that read
 * different scales: binary 0/1 and progress 1–3. A null or unlisted code yields INCONNU instead of
 * failing.
 */
package com.quaneza.telranex2.model

/**
 * État visuel d'un voyant, interprété depuis un code numérique.
 *
 * - [ROUGE] : état défavorable.
 * - [ORANGE] : état intermédiaire.
 * - [VERT] : état favorable.
 * - [INCONNU] : information absente ou valeur non reconnue.
 */
enum class Voyant {
    ROUGE, ORANGE, VERT, INCONNU;

    companion object {
        /**
         * Interprète un état **binaire** : 0 → **rouge**, 1 → **vert** ; toute autre valeur ou
         * absence → [INCONNU].
         */
        fun binaire(code: Int?): Voyant = when (code) {
            0 -> ROUGE
            1 -> VERT
            else -> INCONNU
        }

        /**
         * Interprète un état d'**avancement** : 1 → **rouge**, 2 → **orange**, 3 → **vert** ;
         * toute autre valeur ou absence → [INCONNU].
         */
        fun avancement(code: Int?): Voyant = when (code) {
            // The scales differ: avancement(0) gives INCONNU while binaire(0) gives ROUGE, and 1
            // is red here but green in binaire.
            1 -> ROUGE
            2 -> ORANGE
            3 -> VERT
            else -> INCONNU
        }
    }
}
