/*
 * Wraps the dialog's Compose states in one-line getters and setters, and builds the rows that a
 * loaded courier job adds. Each helper only reads or writes the value of a MutableState that the
 * caller owns. The helpers keep no state of their own, so a write is seen by every composable that
 * reads that state. designation turns a CourseCoursier into a label, and ajouterCourse pairs that
 * label with a price from vente before passing both to the caller's onAjouter callback.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.runtime.MutableState
import com.quaneza.telranex2.model.CommuneTrouvee
import com.quaneza.telranex2.model.CourseCoursier

// Accès en lecture / écriture aux états du dialogue.
private fun getCoef(coef: MutableState<Double>): Double = coef.value
/**
 * Setters replace the value outright with no check, and assigning a MutableState value makes
 * Compose recompose whatever reads it.
 */
private fun setCoef(coef: MutableState<Double>, value: Double) { coef.value = value }
private fun getSurcharge(surcharge: MutableState<Double>): Double = surcharge.value
private fun setSurcharge(surcharge: MutableState<Double>, value: Double) { surcharge.value = value }
private fun getCourses(courses: MutableState<List<CourseCoursier>>): List<CourseCoursier> = courses.value
private fun setCourses(courses: MutableState<List<CourseCoursier>>, value: List<CourseCoursier>) { courses.value = value }
private fun getErreurCourses(erreurCourses: MutableState<String>): String = erreurCourses.value
private fun setErreurCourses(erreurCourses: MutableState<String>, value: String) { erreurCourses.value = value }
private fun getRecherche(recherche: MutableState<String>): String = recherche.value
private fun setRecherche(recherche: MutableState<String>, value: String) { recherche.value = value }
/**
 * Nullable states such as this one accept null and store it unchanged, so readers must handle the
 * empty case.
 */
private fun getChoisie(choisie: MutableState<Long?>): Long? = choisie.value
private fun setChoisie(choisie: MutableState<Long?>, value: Long?) { choisie.value = value }
private fun getVille(ville: MutableState<String>): String = ville.value
private fun setVille(ville: MutableState<String>, value: String) { ville.value = value }
private fun getCommunes(communes: MutableState<List<CommuneTrouvee>>): List<CommuneTrouvee> = communes.value
private fun setCommunes(communes: MutableState<List<CommuneTrouvee>>, value: List<CommuneTrouvee>) { communes.value = value }
private fun getCommuneChoisie(communeChoisie: MutableState<CommuneTrouvee?>): CommuneTrouvee? = communeChoisie.value
private fun setCommuneChoisie(communeChoisie: MutableState<CommuneTrouvee?>, value: CommuneTrouvee?) { communeChoisie.value = value }
private fun getRechercheVille(rechercheVille: MutableState<Int>): Int = rechercheVille.value
private fun setRechercheVille(rechercheVille: MutableState<Int>, value: Int) { rechercheVille.value = value }
private fun getEtatVille(etatVille: MutableState<String>): String = etatVille.value
private fun setEtatVille(etatVille: MutableState<String>, value: String) { etatVille.value = value }
private fun getDepartement(departement: MutableState<String>): String = departement.value
private fun setDepartement(departement: MutableState<String>, value: String) { departement.value = value }
private fun getPoids(poids: MutableState<String>): String = poids.value
private fun setPoids(poids: MutableState<String>, value: String) { poids.value = value }
private fun getAchatGeodis(achatGeodis: MutableState<Double?>): Double? = achatGeodis.value
private fun setAchatGeodis(achatGeodis: MutableState<Double?>, value: Double?) { achatGeodis.value = value }
private fun getEtatGeodis(etatGeodis: MutableState<String>): String = etatGeodis.value
private fun setEtatGeodis(etatGeodis: MutableState<String>, value: String) { etatGeodis.value = value }
private fun getCalculGeodis(calculGeodis: MutableState<Boolean>): Boolean = calculGeodis.value
private fun setCalculGeodis(calculGeodis: MutableState<Boolean>, value: Boolean) { calculGeodis.value = value }
/**
 * Forwards the new coefficient straight to its setter with no clamping or rounding, so any allowed
 * range has to be enforced by the caller.
 */
private fun onCoefChange(coef: MutableState<Double>, it: Double) { setCoef(coef, it) }

private fun onSurchargeChange(surcharge: MutableState<Double>, it: Double) { setSurcharge(surcharge, it) }

/**
 * Désignation lisible d'une course chargée (transporteur, destination, type) :
 * « Transport <transporteur> – <destination> (<type>) ».
 */
internal fun designation(c: CourseCoursier): String {
    // Each field is trimmed so stray spaces don't reach the label; a blank field leaves an empty
    // slot, giving for example "()" for a blank type.
    val tr = c.fournisseur.trim()
    val dest = c.destination.trim()
    val type = c.typeCourse.trim()
    // For fournisseur " Alpha ", destination "Lyon" and typeCourse "Express", the label is
    // "Transport Alpha – Lyon (Express)".
    return "Transport $tr – $dest ($type)"
}

/**
 * Ajout d'une course dans les lignes : designation + vente.
 */
internal fun ajouterCourse(onAjouter: (String, Double) -> Unit, surcharge: Double
                  , coef: Double, c: CourseCoursier) = onAjouter(designation(c), vente(c.achatHorsCarburant, surcharge, coef))
