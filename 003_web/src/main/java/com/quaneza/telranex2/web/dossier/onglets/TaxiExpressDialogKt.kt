/*
 * Shows a dialog for adding a transport cost to a Devis by two routes: picking a courier run from
 * a list loaded once from the TarifsTransport sources, or computing a Geodis price from a
 * département and a weight. All inputs and results are Compose state held here, and three
 * LaunchedEffect blocks fill them: one loads the runs and derives the surcharge, one looks up
 * communes whenever rechercheVille is incremented, and one prices Geodis whenever the département
 * or the weight changes. Every state and callback is then handed to the dialog content.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.quaneza.telranex2.model.CommuneTrouvee
import com.quaneza.telranex2.model.CourseCoursier
import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.model.TarifsTransport
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

@Composable
fun TaxiExpressDialog(
    d: Devis,
    sources: TarifsTransport,
    onAjouter: (designation: String, achatTtc: Double) -> Unit,
    onFermer: () -> Unit,
) {
    // k falls back to 1.3 whenever coef is null.
    val coef = remember { mutableStateOf<Double?>(1.30) }
    // Stays null until the courier runs are loaded, so s uses 12.47 until then.
    val surcharge = remember { mutableStateOf<Double?>(null) }
    val k = coef.value ?: 1.3
    val s = surcharge.value ?: 12.47

    val courses = remember { mutableStateOf<List<CourseCoursier>?>(null) }
    val erreurCourses = remember { mutableStateOf<String?>(null) }

    // Texte de recherche dans la liste des courses.
    val recherche = remember { mutableStateOf<String>("") }
    val choisie = remember { mutableStateOf<Long?>(null) }

    // Keyed on onAjouter, s and k, so the callback is rebuilt with the current surcharge and
    // coefficient whenever any of them changes.
    val ajouterCourse: (CourseCoursier) -> Unit = remember(onAjouter, s, k) {
        { course: CourseCoursier -> ajouterCourse(onAjouter, s, k, course) }
    }

    LaunchedEffect(Unit) {
        try {
            // Runs once per composition of the dialog because the key is Unit.
            val prix = sources.coursiers()
            courses.value = prix.courses
            // Surcharge = le taux fourni avec les courses s'il est positif ;
            // à défaut, l'écart le plus fréquent parmi les courses.
            val taux = prix.tauxSurcharge
            // A positive rate such as 1.15 gives (1.15 - 1) × 100 = 15 before arrondi2; a null or
            // non-positive rate uses the fallback.
            surcharge.value = if (taux != null && taux > 0.0) {
                arrondi2((taux - 1.0) * 100.0)
            } else {
                // Repli : on prend l'écart le plus fréquent.
                val ecarts = prix.courses.filter { it.achatHorsCarburant > 0 && it.achatAvecCarburant > 0 }
                    .groupingBy { arrondi2((it.achatAvecCarburant / it.achatHorsCarburant - 1.0) * 100.0) }
                    .eachCount()
                ecarts.maxByOrNull { it.value }?.key ?: 12.47
            }
            // Si une course correspond au site du dossier, le site devient le texte de recherche.
            val site = normaliser(d.site)
            // Containment is checked in both directions, so a site "lyon 3" matches a destination
            // "lyon" and the reverse also holds.
            if (site.isNotEmpty() && prix.courses.any {
                    val dest = normaliser(it.destination)
                    dest.contains(site) || site.contains(dest)
                }
            ) recherche.value = d.site.trim()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that closing the dialog is not shown as a loading error.
            throw e
        } catch (e: Exception) {
            erreurCourses.value = e.message ?: "erreur réseau"
        }
    }

    // ── Calcul Geodis ──
    val ville = remember { mutableStateOf(d.site.trim()) }
    val communes = remember { mutableStateOf<List<CommuneTrouvee>>(emptyList()) }
    val communeChoisie = remember { mutableStateOf<CommuneTrouvee?>(null) }
    // Compteur : chaque incrément relance la recherche des communes.
    val rechercheVille = remember { mutableStateOf(0) }
    // Statut de la recherche de commune (null = rien à signaler, sinon message affiché).
    val etatVille = remember { mutableStateOf<String?>(null) }
    val departement = remember { mutableStateOf("") }
    val poids = remember { mutableStateOf("") }
    val achatGeodis = remember { mutableStateOf<Double?>(null) }
    val etatGeodis = remember { mutableStateOf<String?>(null) }
    val calculGeodis = remember { mutableStateOf(false) }

    // Also runs at first composition with the counter at 0, so the trimmed site is searched at
    // once if it is not blank.
    LaunchedEffect(rechercheVille.value) {
        val saisie = ville.value.trim()
        if (saisie.isEmpty()) return@LaunchedEffect
        etatVille.value = "Recherche de « $saisie »…"
        try {
            val res = sources.communes(saisie)
            communes.value = res
            communeChoisie.value = res.firstOrNull()
            // The first commune pre-fills the département padded to two digits, for example 5
            // becomes "05", which in turn triggers the Geodis effect.
            res.firstOrNull()?.let { departement.value = it.departement.toString().padStart(2, '0') }
            etatVille.value = if (res.isEmpty()) "Aucune commune « $saisie » : saisissez le département" else null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            etatVille.value = "Recherche impossible (${e.message ?: "erreur réseau"}) : saisissez le département"
        }
    }
    // Dès que le département et le poids sont renseignés, on calcule le tarif (après un court délai).
    LaunchedEffect(departement.value, poids.value) {
        // The previous price is cleared first so a stale amount is not shown for new inputs.
        achatGeodis.value = null
        val dep = departement.value.trim().toIntOrNull()
        val kg = poids.value.trim().toIntOrNull()
        // A non-numeric field or a weight of zero or less clears the status and stops without
        // calling the source.
        if (dep == null || kg == null || kg <= 0) { etatGeodis.value = null; return@LaunchedEffect }
        // A change to either key cancels this coroutine during the wait, so only input left
        // unchanged for 400 ms reaches sources.geodis.
        delay(400)
        calculGeodis.value = true
        etatGeodis.value = null
        try {
            achatGeodis.value = sources.geodis(dep, kg)
            // A null result means no tariff exists for this pair, not that an error occurred.
            if (achatGeodis.value == null) etatGeodis.value = "Pas de tarif Geodis pour le département $dep et $kg kg"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            etatGeodis.value = "Calcul impossible : ${e.message ?: "erreur réseau"}"
        } finally {
            // Runs even on cancellation, so the in-progress flag never stays set after the inputs
            // change.
            calculGeodis.value = false
        }
    }

    // Turning off the platform default width lets the content set the dialog's own width.
    Dialog(onDismissRequest = onFermer, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        TaxiExpressDialogContent(
            onFermer,
            d,
            coef,
            surcharge,
            s,
            k,
            ajouterCourse,
            recherche,
            courses,
            erreurCourses,
            choisie,
            onAjouter,
            ville,
            rechercheVille,
            etatVille,
            communes,
            communeChoisie,
            departement,
            poids,
            calculGeodis,
            etatGeodis,
            achatGeodis
        )
    }
}
