// Stand-in for the maker's update contract: the interface that
// the desktop shell's MiseAJour implements, and the states its menu shows.
package com.quaneza.atelierpresto

/** Mise à jour de l'application, telle que le menu la lit et la pilote. */
interface MisesAJour {
    /** Version installée, ou null hors paquet. */
    val version: String?

    /** true si les mises à jour peuvent se faire sur ce poste. */
    val actives: Boolean

    /** État courant de la vérification. */
    val etat: EtatMiseAJour

    /** Installe la version téléchargée (ou vérifie s'il n'y en a pas). */
    fun installer()

    /** Vérification demandée depuis l'interface. */
    fun verifier()
}

/** États d'une vérification de mise à jour. */
sealed class EtatMiseAJour {
    object Inconnu : EtatMiseAJour()
    object Verification : EtatMiseAJour()
    object AJour : EtatMiseAJour()
    data class Telechargement(val version: String) : EtatMiseAJour()
    data class Disponible(val version: String) : EtatMiseAJour()
    data class Erreur(val message: String) : EtatMiseAJour()
}
