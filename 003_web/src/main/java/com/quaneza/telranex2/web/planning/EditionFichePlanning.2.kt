/*
 * Builds the edit form for one planning sheet inside a parent Column: a gradient header, a
 * scrollable form on the left, a team panel on the right and a footer with Cancel and Save. Each
 * editable value is a MutableState created under remember(f), so it is seeded from the sheet's
 * intervention and reset whenever a different FichePlanning arrives. The unit, appliance, type
 * selection and remarks fields are rebuilt by parsing the intervention's descriptif line by line.
 * Save runs a lambda that passes every state holder, the enregistrer callback and the erreur and
 * submitting flags to validerFiche, and the footer reads those same two flags to show progress or
 * an error.
 */
package com.quaneza.telranex2.web.planning

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Plumbing
import androidx.compose.material.icons.outlined.PriorityHigh
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Straighten
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaneza.expexpress.data.joursDepuisDateIso
import com.quaneza.telranex2.model.FichePlanning
import com.quaneza.telranex2.model.ModificationPlanning
import com.quaneza.telranex2.model.SalariePlanning
import com.quaneza.telranex2.model.SecteurPlanning
import com.quaneza.telranex2.model.TypeInterventionPlanning
import com.quaneza.telranex2.model.jourDebut
import com.quaneza.telranex2.model.jourFin
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.components.VChamp
import com.quaneza.telranex2.web.theme.Pro

// Formulaire de modification d'une fiche : état pré-rempli depuis l'intervention, champs, équipe et boutons.
@Composable
fun ColumnScope.EditionFiche(
    f: FichePlanning,
    enregistrer: suspend (ModificationPlanning) -> Unit,
    onAnnuler: () -> Unit,
    onEnregistre: () -> Unit,
) {
    val inter = f.intervention
    val tousTypes = f.referentiels.typesIntervention
    // Carriage returns are removed before splitting, so CRLF and LF text give the same lines. Each
    // line is trimmed so the label regex and word matching see no surrounding spaces. Empty lines
    // are kept here and only dropped when the remarks are built.
    val lignesOriginelles = remember(f) { inter.descriptif.replace("\r", "").lines().map { it.trim() } }

    // Clamped to the three pastilles offered below: a stored 0 becomes 1 and a stored 5 becomes 3,
    // so exactly one pastille always shows as selected.
    val importance = remember(f) { mutableStateOf(inter.importance.coerceIn(1, 3)) }
    val dateIso = remember(f) { mutableStateOf(dateIsoOf(inter.dates.jourDebut)) }
    // If the converted end day is an empty string, the start day is used instead, so the range
    // opens as a single day rather than with a blank end.
    val dateFinIso = remember(f) {
        val fin = dateIsoOf(inter.dates.jourFin)
        mutableStateOf(fin.ifEmpty { dateIsoOf(inter.dates.jourDebut) })
    }
    val secteur = remember(f) { mutableStateOf(inter.relations.secteur) }
    val heureDebut = remember(f) { mutableStateOf(versAffichage(inter.dates.heureDebut)) }
    val heureFin = remember(f) { mutableStateOf(versAffichage(inter.dates.heureFin)) }

    val activites = remember(f) { mutableStateOf(inter.activites) }
    // Types initiaux : déduits des lignes non étiquetées du descriptif qui citent leur désignation.
    val typesSelection = remember(f) {
        // A type is preselected only if its designation is non-blank and at least one unlabelled
        // line contains it. Labelled lines are skipped so that, for example, an "Appareil" value
        // that happens to match a designation does not tick a type. Only ids are kept, and the set
        // collapses duplicates.
        val init = tousTypes.filter { t ->
            t.designation.isNotBlank() && lignesOriginelles.any { ligne ->
                LIGNE_ETIQUETEE.find(ligne) == null && ligne.contientMot(t.designation)
            }
        }.map { it.id }
        mutableStateOf(init.toSet())
    }

    // Not remembered: it is recomputed on every recomposition from the two date states, so the
    // duration chips follow date edits at once. The count is inclusive: days 10 to 12 give 12 − 10
    // + 1 = 3. If either date cannot be converted (null), the value falls back to 1.
    val duree = run {
        val a = joursDepuisDateIso(dateIso.value)
        val b = joursDepuisDateIso(dateFinIso.value)
        if (a != null && b != null) (b - a + 1).toInt() else 1
    }

    // Demandeur de l'intervention ; unité et appareil pré-remplis depuis les lignes étiquetées du descriptif.
    val demandeur = remember(f) { mutableStateOf(inter.demandeur) }
    // Takes the value group of the first line whose label group equals "Unité", ignoring case.
    // When no line matches, the field starts empty.
    val unite = remember(f) {
        mutableStateOf(lignesOriginelles.firstNotNullOfOrNull { l ->
            LIGNE_ETIQUETEE.find(l)?.takeIf { it.groupValues[1].equals("Unité", true) }?.groupValues?.get(2)
        }.orEmpty())
    }
    // Same extraction as the unit, for the label "Appareil". Only the first matching line counts;
    // later duplicates are ignored.
    val appareil = remember(f) {
        mutableStateOf(lignesOriginelles.firstNotNullOfOrNull { l ->
            LIGNE_ETIQUETEE.find(l)?.takeIf { it.groupValues[1].equals("Appareil", true) }?.groupValues?.get(2)
        }.orEmpty())
    }
    // Remarques = lignes libres restantes (ni étiquetées, ni « lignes de types » du descriptif).
    val remarques = remember(f) {
        // Keeps only lines that are non-empty, carry no label and are not type lines, joined with
        // newlines. Lines holding the unit, the appliance or the types are therefore not shown
        // here; they are edited through their own fields instead.
        mutableStateOf(
            lignesOriginelles
                .filter {
                    it.isNotEmpty() && LIGNE_ETIQUETEE.find(it) == null &&
                            !it.ligneDeTypes(tousTypes)
                }
                .joinToString("\n"),
        )
    }

    // Each team entry pairs idTechPlanning with the technician object. The candidate list below
    // reads second.idSalarie from these pairs to hide people who are already assigned.
    val equipe = remember(f) { mutableStateOf(f.techniciens.map { it.idTechPlanning to it }) }
    // This holder, submitting and erreur are remembered without the f key. Unlike the fields
    // above, they keep their values when a different sheet is passed in.
    val rechercheSalarie = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    val erreur = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Types proposés selon les activités cochées (chips de la fiche).
    val typesProposes = tousTypes.filter { pour(it, activites.value) }

    // The lambda is remembered against all of its inputs, so the Save button keeps one instance
    // until an input changes. typesProposes is a new list on every pass, but List equality
    // compares contents, so it only forces a new lambda when the proposed types actually differ.
    // erreur and submitting are passed through but are not keys.
    val onEnregistrer: () -> Unit = remember(inter, typesProposes, scope, heureDebut, heureFin, dateIso, dateFinIso, secteur, activites, importance, demandeur, unite, appareil, remarques, typesSelection, equipe, enregistrer, onEnregistre) {
        { validerFiche(inter, typesProposes, scope, heureDebut, heureFin, dateIso, dateFinIso, erreur, secteur, activites, submitting, importance, demandeur, unite, appareil, remarques, typesSelection, equipe, enregistrer, onEnregistre) }
    }

    // ── Bandeau d'en-tête dégradé : client · N° dossier · n° fiche ───────────────────
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(Brush.linearGradient(listOf(Color(0xFF4F46E5), Color(0xFF7C3AED))))
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Edit, null, Modifier.size(22.dp), Color.White)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text("Modifier la fiche", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
            // listOfNotNull drops a blank client name or dossier number, while the sheet id always
            // appears. With no client, dossier 42 and id 7, the result is "Dossier N° 42  ·  fiche
            // n° 7".
            Text(
                listOfNotNull(
                    inter.relations.client.nom.takeIf { it.isNotBlank() },
                    inter.numeroDossier.takeIf { it.isNotBlank() }?.let { "Dossier N° $it" },
                    "fiche n° ${inter.id}",
                ).joinToString("  ·  "),
                color = Color.White.copy(alpha = 0.9f), fontSize = 12.5.sp,
            )
        }
    }

    // ── Corps : form à gauche (~60%), panneau équipe à droite (~40%) ─────────────────
    Row(Modifier.fillMaxWidth().weight(1f), verticalAlignment = Alignment.Top) {
        // ── Form colonne gauche ──────────────────────────────────────────────────────
        Column(
            Modifier.weight(0.6f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(24.dp),
        ) {
            Titre("Importance", Icons.Outlined.PriorityHigh)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each triple holds a level, a label and a colour. Levels 1 to 3 match the range
                // importance is clamped to.
                for ((n, lib, couleur) in listOf(
                    Triple(1, "Standard", Color(0xFF16A34A)),
                    Triple(2, "Moyenne", Color(0xFFD97706)),
                    Triple(3, "Urgent", Color(0xFFDC2626)),
                )) {
                    // Keyed on the holder and the level, so each pastille keeps a stable click
                    // lambda across recompositions.
                    val choisirImportance = remember(importance, n) { { choixImportance(n, importance) } }
                    Pastille(lib, importance.value == n, couleur, onClick = choisirImportance)
                }
            }

            Spacer(Modifier.height(18.dp))

            // ── Sections côte à côte (haut) : Dates & horaire · Imputation ───────────────
            Row(verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    Titre("Dates et horaire", Icons.Outlined.Schedule)
                    // The three chip groups share the same date holders. duree is derived from
                    // those holders and is never written, so the chips change the dates and the
                    // duration follows.
                    FlowRow(
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        itemVerticalAlignment = Alignment.CenterVertically,
                    ) { dateRangeChips(duree, dateIso, dateFinIso) }
                    Spacer(Modifier.height(8.dp))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        itemVerticalAlignment = Alignment.CenterVertically,
                    ) { dureeChips(duree, dateIso, dateFinIso) }
                    Spacer(Modifier.height(10.dp))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        itemVerticalAlignment = Alignment.CenterVertically,
                    ) { horaireChips(heureDebut, heureFin) }
                }
                Spacer(Modifier.width(20.dp))
                Column(Modifier.width(250.dp)) {
                    Titre("Imputation", Icons.Outlined.Map)
                    // Uses the referential sectors that have a non-blank name. If there are none,
                    // it builds a fallback from SECTEURS plus the current sector's name,
                    // uppercased, with blanks and duplicates removed. An entry that matches the
                    // current name (trimmed, ignoring case) reuses the intervention's own
                    // SecteurPlanning. Any other entry takes its id from ID_SECTEURS, or 0L when
                    // absent. For example, a current sector "nord" and a SECTEURS entry "Nord"
                    // collapse into one "NORD" entry, which maps to the intervention's sector.
                    val choixSecteurs = f.referentiels.secteurs.filter { it.nom.isNotBlank() }.ifEmpty {
                        (SECTEURS.map { it.uppercase() } + listOf(
                            inter.relations.secteur.nom.uppercase(),
                        ).filter { it.isNotBlank() }).distinct().map { nom ->
                            if (nom.equals(inter.relations.secteur.nom.trim(), true)) inter.relations.secteur
                            else SecteurPlanning(ID_SECTEURS[nom] ?: 0L, nom)
                        }
                    }
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) { secteurChips(choixSecteurs, secteur) }
                }
            }

            Spacer(Modifier.height(18.dp))

            // ── Interrupteurs d'activités ───────────────────────────────────────────────
            Titre("Activités", Icons.Outlined.Layers)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each toggle's callback is remembered per activites holder. Ticking or unticking
                // changes typesProposes on the next pass, which in turn changes the chips shown
                // below.
                val setCol = remember(activites) { { c: Boolean -> setColmatage(activites, c) } }
                Interrupteur("Colmatage", Icons.Outlined.Plumbing, activites.value.colmatage, Color(0xFF6366F1), Modifier.weight(1f), onCoche = setCol)
                val setObt = remember(activites) { { c: Boolean -> setObturation(activites, c) } }
                Interrupteur("Obturation", Icons.Outlined.Settings, activites.value.obturation, Color(0xFF0EA5E9), Modifier.weight(1f), onCoche = setObt)
                val setRes = remember(activites) { { c: Boolean -> setResine(activites, c) } }
                Interrupteur("Résine", Icons.Outlined.Science, activites.value.resine, Color(0xFFEC4899), Modifier.weight(1f), onCoche = setRes)
                val setPdc = remember(activites) { { c: Boolean -> setPriseDeCote(activites, c) } }
                Interrupteur("Prise de cote", Icons.Outlined.Straighten, activites.value.priseDeCote, Color(0xFF06B6D4), Modifier.weight(1f), onCoche = setPdc)
            }

            Spacer(Modifier.height(18.dp))

            // ── Types d'intervention (chips cochables) ───────────────────────────────
            Titre("Types d'intervention", Icons.Outlined.Build)
            // When no type is proposed, the chips are hidden. typesSelection itself is untouched,
            // so ids ticked earlier remain in the state.
            if (typesProposes.isEmpty()) {
                Text("Aucun type pour les activités cochées.", color = Pro.discret, fontSize = 12.5.sp)
            } else {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) { typesChips(typesProposes, typesSelection) }
                // The transform never changes, so it is remembered with no key.
                val libelleType = remember { { t: TypeInterventionPlanning -> t.typeLibelle() } }
                // Only ticked types that are still proposed appear in the summary, joined with " +
                // ". For example, ticked types A and B where only A is still proposed give "A". An
                // empty selection shows "—".
                val selectionTypes = typesProposes.filter { it.id in typesSelection.value }
                    .joinToString(" + ", transform = libelleType).ifEmpty { "—" }
                Text(
                    "Les types cochés forment la dernière ligne du descriptif (« $selectionTypes »).",
                    Modifier.padding(top = 6.dp),
                    color = Pro.discret,
                    fontSize = 11.5.sp,
                )
            }

            Spacer(Modifier.height(18.dp))

            // ── Champs d'intitulé ────────────────────────────────────────────────────
            Titre("Sur place", Icons.Outlined.Map)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each text field gets a callback remembered per holder, so typing does not
                // allocate a new lambda on every keystroke.
                val onDemandeur = remember(demandeur) { { v: String -> setDemandeur(demandeur, v) } }
                VChamp(demandeur.value, onDemandeur, Modifier.weight(1f), libelle = "Demandeur")
                val onUnite = remember(unite) { { v: String -> setUnite(unite, v) } }
                VChamp(unite.value, onUnite, Modifier.weight(1f), libelle = "Unité")
                val onAppareil = remember(appareil) { { v: String -> setAppareil(appareil, v) } }
                VChamp(appareil.value, onAppareil, Modifier.weight(1f), libelle = "Appareil")
            }
            Spacer(Modifier.height(8.dp))
            val onRemarques = remember(remarques) { { v: String -> setRemarques(remarques, v) } }
            // Remarks are multi-line. Their text becomes the free lines that were extracted from
            // the descriptif above.
            VChamp(remarques.value, onRemarques, Modifier.fillMaxWidth().height(76.dp), libelle = "Remarques", multiline = true, hauteur = 3)
        }

        // ── Panneau équipe à droite ──────────────────────────────────────────────────
        Column(
            Modifier.weight(0.4f).fillMaxHeight()
                .background(Pro.surface3.copy(alpha = 0.35f)).padding(20.dp),
        ) {
            Spacer(Modifier.height(18.dp))
            // The count in the title is read from equipe, so it updates as soon as the team list
            // changes.
            Titre("Équipe (${equipe.value.size})", Icons.Outlined.Groups)

            // Avertir si plus aucun intervenant
            if (equipe.value.isEmpty()) {
                Text("Personne n'est affecté : ajoutez des salariés ci-dessous.", color = Pro.rouge.fort, fontSize = 12.5.sp)
            }

            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) { equipeChips(equipe) }

            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Search, null, Modifier.size(18.dp), Pro.discret)
                Spacer(Modifier.width(6.dp))
                // No key is needed, because the holder itself is remembered without a key.
                val onRechercheSalarie = remember { { v: String -> setRechercheSalarie(rechercheSalarie, v) } }
                VChamp(rechercheSalarie.value, onRechercheSalarie, Modifier.weight(1f), libelle = "Ajouter un salarié")
            }

            // The candidate list is recomputed from equipe on every pass, so anyone whose
            // idSalarie is already in the team is left out. The filter is a trimmed, lowercased
            // substring test on nomComplet: " Mar " matches "Martin" and "Dumarais". An empty
            // filter lists every unassigned employee.
            val dejaAffecte = equipe.value.map { it.second.idSalarie }.toSet()
            val filtre = rechercheSalarie.value.trim().lowercase()
            val proposes = f.referentiels.salaries.filter {
                it.idSalarie !in dejaAffecte &&
                        (filtre.isEmpty() || it.nomComplet.lowercase().contains(filtre))
            }
            Spacer(Modifier.height(8.dp))
            Column(
                Modifier.fillMaxWidth().weight(1f)
                    .clip(RoundedCornerShape(10.dp)).background(Pro.surface)
                    .border(1.dp, Pro.bordure, RoundedCornerShape(10.dp))
                    .verticalScroll(rememberScrollState()),
            ) {
                // This message covers both cases: everyone is already assigned, or nothing matches
                // the search.
                if (proposes.isEmpty()) {
                    Text("Aucun salarié à ajouter.", Modifier.padding(10.dp), color = Pro.discret, fontSize = 12.sp)
                }
                // Each row's click passes the employee, the team holder and the search holder to
                // ajouterSalarie. The lambda is keyed on the team holder and the employee.
                proposes.forEach { s: SalariePlanning ->
                    val onClickAjouterSalarie = remember(equipe, s) { { ajouterSalarie(s, equipe, rechercheSalarie) } }
                    Row(
                        Modifier.fillMaxWidth().pointerHoverIcon(PointerIcon.Hand)
                            .clickable(onClick = onClickAjouterSalarie)
                            .padding(horizontal = 10.dp, vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Outlined.Add, null, Modifier.size(16.dp), Pro.primaire)
                        Spacer(Modifier.width(8.dp))
                        Text(
                            s.nomComplet.trim(),
                            color = Pro.texte,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }

    // ── Pied : erreur (gauche), Annuler + Enregistrer (droite) ───────────────────────
    Row(
        Modifier.fillMaxWidth()
            .background(Pro.surface3.copy(alpha = 0.5f))
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Progress takes precedence over an error, so a message left by an earlier attempt stays
        // hidden while a save is running.
        Box(Modifier.weight(1f)) {
            if (submitting.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = Pro.primaire, strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("Enregistrement…", color = Pro.texte2, fontSize = 12.5.sp)
                }
            } else if (erreur.value != null) {
                // The error is cut to two lines with an ellipsis, so a long message cannot push
                // the buttons out of the footer.
                Text(erreur.value!!, color = Pro.rouge.fort, fontSize = 12.5.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        // Both buttons receive actif = false while submitting is true, so neither can be used
        // again until the save finishes.
        VBouton("Annuler", onAnnuler, accent = Pro.texte2, actif = !submitting.value)
        VBouton("Enregistrer", onEnregistrer, icone = Icons.Outlined.Save, accent = Pro.primaire, actif = !submitting.value, plein = true)
    }
}
