/*
 * Builds the taxi / express dialog content: a header with two decimal inputs, a filterable and
 * sorted table of courier rides, and a side panel for a Geodis price. Every value shown or edited
 * comes from MutableState parameters owned by the caller, and this composable only reads and
 * writes them. Clicks are reported back through callbacks: ajouterCourse, onAjouter and onFermer.
 * The Geodis result is displayed here but never computed here; the caller must update
 * calculGeodisState, etatGeodisState and achatGeodisState after a city search or after the
 * department and weight fields change.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.CommuneTrouvee
import com.quaneza.telranex2.model.CourseCoursier
import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.components.VChamp
import com.quaneza.telranex2.web.components.VChampDecimal
import com.quaneza.telranex2.web.theme.Pro

// Contenu du dialogue taxi / express : en-tête, tableau des courses et panneau Geodis.
@Composable
internal fun TaxiExpressDialogContent(onFermer: () -> Unit, devis: Devis, coefState: MutableState<Double?>, surchargeState: MutableState<Double?>, surcharge: Double, k: Double, ajouterCourse: (CourseCoursier) -> Unit, rechercheState: MutableState<String>, coursesState: MutableState<List<CourseCoursier>?>, erreurCoursesState: MutableState<String?>, choisieState: MutableState<Long?>, onAjouter: (String, Double) -> Unit, villeState: MutableState<String>, rechercheVilleState: MutableState<Int>, etatVilleState: MutableState<String?>, communesState: MutableState<List<CommuneTrouvee>>, communeChoisieState: MutableState<CommuneTrouvee?>, departementState: MutableState<String>, poidsState: MutableState<String>, calculGeodisState: MutableState<Boolean>, etatGeodisState: MutableState<String?>, achatGeodisState: MutableState<Double?>) {
    // The same shape is used for the clip and the border, so the 1 dp border follows the rounded
    // corners. A different shape would leave the border's corners outside the clipped background.
    val formePanneau = RoundedCornerShape(16.dp)
    // The panel takes 90 % of the width, capped at 1500 dp, and 88 % of the height. The body Row
    // below uses weight(1f) to take whatever height the header leaves.
    Column(
        modifier = Modifier
            .widthIn(max = 1500.dp / 0.9f)
            .fillMaxWidth(0.9f)
            .fillMaxHeight(0.88f)
            .clip(formePanneau)
            .background(Pro.surface)
            .border(1.dp, Pro.bordureForte, formePanneau)
            .padding(20.dp)
    ) {
        // ── En-tête : titre, coefficient, surcharge carburant et fermeture
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Pro.primaireDoux),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Outlined.LocalShipping, null, Modifier.size(18.dp), tint = Pro.primaire)
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    "Taxi / Express",
                    color = Pro.texte, fontSize = 16.sp, fontWeight = FontWeight.Bold
                )
                // N° de devis, société et site sur une seule ligne, tronquée avec « … » si trop longue.
                val sousTitre = listOf("Devis N° ${devis.numero}", devis.societe.trim(), devis.site.trim())
                    .filter { it.isNotBlank() }
                    .joinToString(" – ")
                Text(
                    sousTitre,
                    color = Pro.discret,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Spacer(Modifier.width(10.dp))
            // The entered value goes straight into coefState, and null is accepted. This
            // composable does not derive k from coefState; it only displays the k it is given, so
            // the caller must recompute it for the sale prices to change.
            VChampDecimal(
                coefState.value, { coefState.value = it },
                Modifier.width(130.dp), 2, true, "Coefficient"
            )
            // Surcharge carburant, saisie en %.
            Spacer(Modifier.width(10.dp))
            // The same rule holds here: surchargeState is only written, and the table and totals
            // use the separate surcharge parameter passed in.
            VChampDecimal(
                surchargeState.value, {
                    surchargeState.value = it
                },
                Modifier.width(170.dp),
                2, true, "Surcharge carburant %"
            )
            Spacer(Modifier.width(6.dp))
            IconButton(onClick = onFermer) { TaxiExpressCloseIcon() }
        }
        // This text is fixed and does not reflect the values entered. The 44 dp start padding
        // lines it up under the title, past the 34 dp icon box and its 10 dp spacer.
        Text(
            "Courses taxi / express : vente HT = achat hors surcharge × (1 + surcharge carburant) × coefficient — Geodis : vente HT = prix d'achat × coefficient",
            Modifier.padding(start = 44.dp, top = 2.dp),
            color = Pro.discret, fontSize = 11.5.sp
        )

        Spacer(Modifier.height(14.dp))

        // ── Corps : tableau des courses (gauche) + panneau Geodis (droite) ───
        Row(
            Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Tableau des courses taxi / messagers express.
            Column(
                Modifier.weight(0.64f).fillMaxHeight()
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Courses taxi / express", Modifier.weight(1f), color = Pro.texte, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Icon(Icons.Outlined.Search, null, Modifier.size(18.dp), tint = Pro.discret)
                    Spacer(Modifier.width(6.dp))
                    // Every keystroke updates rechercheState, which causes a recomposition, so the
                    // filter and sort below run again on each change.
                    VChamp(
                        rechercheState.value, { rechercheState.value = it },
                        Modifier.width(300.dp)
                    )
                }
                Spacer(Modifier.height(8.dp))

                // Filtrage multi-mots sur la destination + fournisseur + type.
                val mots = normaliser(rechercheState.value).split(' ').filter { it.isNotEmpty() }
                // The search text is split into words, and each word must appear somewhere in the
                // combined destination, supplier and type text. Both sides go through normaliser.
                // An empty search gives no words, so all() is true and every ride stays visible. A
                // null list, meaning still loading, is treated as empty. The result is then sorted
                // by three keys in order.
                val visibles = (coursesState.value ?: emptyList())
                    .filter { ligne ->
                        val texte = normaliser("${ligne.destination} ${ligne.fournisseur} ${ligne.typeCourse}")
                        mots.all { texte.contains(it) }
                    }
                    .sortedWith(compareBy({ vers ->
                        // Numéro en tête de la destination, complété à trois chiffres.
                        vers.destination.trim().takeWhile { it.isDigit() }.ifEmpty { "zzz" }.padStart(3, '0')
                    }, { contact ->
                        // Désignation sans « INFOS SUP », sans « / » et sans le mode en fin de libellé.
                        val clé = designation(contact)
                            .replace(Regex("(?i)\\bINFOS\\s+SUP\\b"), "")
                            .replace("/", "")
                        // The second key removes a trailing " IND." or " GROUPE." (or " GROUPÉ."),
                        // together with any comma tail after it, from the cleaned label. For
                        // example, "SPR PARIS IND., 2 pers" becomes "SPR PARIS". This way the
                        // individual and grouped variants of one label compare as equal.
                        Regex("(?i)\\s(IND\\.|GROUP[EÉ]\\.)(\\s*,.*)?$").replace(clé, "")
                    }, { contact ->
                        // Catégorie : SPR, puis ENT, puis HAB, puis le reste.
                        val libelle = " ${designation(contact).uppercase()} "
                        // The third key breaks ties only when the first two keys are equal. The
                        // label is padded with spaces so that only whole words match: " HAB " does
                        // not match "HABITAT". Ranks run 0 for SPR, then ENT, then HAB, and 3 for
                        // everything else.
                        when {
                            " SPR " in libelle -> 0
                            " ENT " in libelle -> 1
                            " HAB " in libelle -> 2
                            else -> 3
                        }
                    }))
                val erreurCourses = erreurCoursesState.value
                // The spinner shows only while the list is still null and no error is set. Once
                // either value exists, the table shows rows or the error message.
                TableauCourses(
                    visibles,
                    chargement = coursesState.value == null && erreurCourses == null,
                    erreur = erreurCourses, surcharge, k, choisieState.value,
                    onChoisir = { choisieState.value = it.idLigne },
                    onAjouter = ajouterCourse,
                    modifier = Modifier.fillMaxWidth().weight(1f)
                )
                // Bandeau d'actions : nombre de courses, course choisie et ajout au chiffrage.
                val choisie = visibles.find { it.idLigne == choisieState.value }
                // The selected ride is looked up among the visible rows only. If the filter hides
                // it, choisie is null and the button is disabled, even though choisieState still
                // holds its id.
                Row(
                    Modifier.fillMaxWidth().padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With 3 of 10 rides visible, the text reads "3 courses sur 10". With one
                    // visible, it reads "1 course". The " sur N" part is left out while the list
                    // is null.
                    Text(
                        "${visibles.size} course" + (if (visibles.size > 1) "s" else "") +
                            (coursesState.value?.let { " sur ${it.size}" } ?: "") +
                            if (choisie != null) " — choisie : ${designation(choisie)}" else " — clic : choisir, double-clic : ajouter",
                        Modifier.weight(1f), color = Pro.discret, fontSize = 11.5.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                    // Ajouter au chiffrage : ajoute la course SÉLECTIONNÉE (désactivé sans sélection).
                    VBouton(
                        "Ajouter au chiffrage", { choisie?.let(ajouterCourse) }, icone = Icons.Outlined.Add,
                        couleur = Pro.primaire, actif = choisie != null, plein = true
                    )
                }
            }

            // Panneau Geodis : tarif selon le département et le poids.
            Column(
                Modifier
                    .weight(0.36f).fillMaxHeight()
                    .clip(RoundedCornerShape(12.dp)).background(Pro.surface3)
                    .padding(14.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                Text("Course Geodis", color = Pro.texte, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("Département trouvé à partir de la ville du site", color = Pro.discret, fontSize = 11.5.sp)

                Spacer(Modifier.height(10.dp))
                // Recherche de la ville : tape dans le champ,
                // puis « Chercher ». Plusieurs communes homonymes → on choisit.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    VChamp(villeState.value, { villeState.value = it }, Modifier.weight(1f), libelle = "Ville")
                    Spacer(Modifier.width(8.dp))
                    // The button only increments a counter and starts no search itself. Because
                    // the value changes on every click, whatever observes it can react to a new
                    // search even when the city text has not changed.
                    VBouton(
                        "Chercher", { rechercheVilleState.value = rechercheVilleState.value + 1 }, icone = Icons.Outlined.Search,
                        couleur = Pro.primaire
                    )
                }
                etatVilleState.value?.let {
                    Text(it, Modifier.padding(top = 4.dp), color = Pro.discret, fontSize = 11.5.sp)
                }
                // Chips appear only when there are several matching communes. A single match
                // leaves the department the search already filled in. A chip writes its commune's
                // department, padded to two digits.
                if (communesState.value.size > 1) {
                    Spacer(Modifier.height(8.dp))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Choix d'une commune : son département remplit le champ « Département ».
                        communeChips(communesState, communeChoisieState, departementState)
                    }
                }

                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.Top) {
                    // Both fields keep digits only (two for the department, six for the weight).
                    // The weight is not converted to a number in this composable.
                    VChamp(departementState.value, { onDepartementChange(departementState, it) }, Modifier.weight(1f), libelle = "Département")
                    Spacer(Modifier.width(8.dp))
                    VChamp(poidsState.value, { onPoidsChange(poidsState, it) }, Modifier.weight(1f), libelle = "Poids (kg)")
                }

                Spacer(Modifier.height(14.dp))
                val calcul = calculGeodisState.value
                val etat = etatGeodisState.value
                val achat = achatGeodisState.value
                // The order of these branches sets priority: a calculation in progress hides any
                // old error or price, and an error hides any price that is still stored.
                when {
                    calcul -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = Pro.primaire)
                        Spacer(Modifier.width(8.dp))
                        Text("Calcul du tarif Geodis…", color = Pro.discret, fontSize = 12.sp)
                    }
                    etat != null -> Text(etat, color = Pro.rouge.fort, fontSize = 12.sp)
                    // A null purchase price with no error and no calculation running is treated as
                    // "not yet computed". It is shown as a prompt rather than as zero.
                    achat == null -> Text(
                        "Saisissez le département et le poids pour calculer le prix.",
                        color = Pro.discret, fontSize = 12.sp
                    )
                    else -> {
                        LigneGeodis("Prix d'achat Geodis", euros(achat))
                        Spacer(Modifier.height(6.dp))
                        Row(
                            Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp)).background(Pro.primaire)
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The sale price is achat × k passed through arrondi2. For example, a
                            // purchase price of 120.00 with k = 1.3 shows 156.00. The label uses
                            // formatPourcent on the same k, so the multiplier shown always matches
                            // the one applied.
                            Text("Vente HT (× ${formatPourcent(k)})", Modifier.weight(1f), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            Text(euros(arrondi2(achat * k)), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(Modifier.height(10.dp))
                        // The purchase price and k passed to ajouterGeodis are the values shown on
                        // screen at the moment of the click. The commune, department and weight
                        // states are passed as state objects, not as copies.
                        VBouton(
                            "Ajouter au chiffrage",
                            { onAjouterClick(onAjouter, achat, k, communeChoisieState, departementState, poidsState) },
                            Modifier.fillMaxWidth(),
                            icone = Icons.Outlined.Add, couleur = Pro.primaire, plein = true
                        )
                    }
                }
            }
        }
    }
}
