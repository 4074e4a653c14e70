/*
 * Text and time helpers for editing a planning entry. contientMot does case-insensitive whole-word
 * matching. ligneDeTypes decides whether an "Unité" line is built only from intervention type
 * designations. versAffichage and versServeur convert between the stored "HHMM" form and the
 * "HH:MM" form of a time field, and they share no state.
 */
package com.quaneza.telranex2.web.planning

import com.quaneza.telranex2.model.ActivitesPlanning
import com.quaneza.telranex2.model.TypeInterventionPlanning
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
import androidx.compose.foundation.layout.widthIn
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
import com.quaneza.telranex2.model.jourDebut
import com.quaneza.telranex2.model.jourFin
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.components.VChamp
import com.quaneza.telranex2.web.theme.Pro
import androidx.compose.material.icons.outlined.Check
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.alpha
import androidx.compose.runtime.MutableState
import com.quaneza.expexpress.data.dateIsoDepuisJours
import com.quaneza.telranex2.model.InterventionPlanning
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException
import androidx.compose.foundation.layout.FlowRowScope
import com.quaneza.telranex2.web.components.BoutonCalendrier
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.material.icons.outlined.Close

/**
 * Maps upper-case sector names to numeric identifiers.
 */
private val ID_SECTEURS = mapOf(
    "MARSEILLE" to 1L, "SAINT ROMAIN" to 2L, "LYON" to 3L,
    "BAZAS" to 4L, "PARIS" to 5L,
)

/** Ligne d'affichage « Unité : X » / « Appareil : X ». */
internal val LIGNE_ETIQUETEE = Regex(
    "^(Unité|Appareil)\\s*:\\s*(.*)$",
    RegexOption.IGNORE_CASE,
)

/** Le mot (sans espaces autour) apparaît-il comme mot entier dans le texte, sans tenir compte de la casse ? */
fun contientMot(texte: String, mot: String): Boolean {
    val m = mot.trim()
    if (m.isEmpty()) return false
    // Letters and digits count as word characters, so "Lyon" matches in "Agence Lyon-Est" but not
    // in "Lyonnais"; the escape makes dots or plus signs in the word literal.
    val re = Regex(
        "(^|[^\\p{L}\\p{N}])" + Regex.escape(m) + "([^\\p{L}\\p{N}]|\$)",
        RegexOption.IGNORE_CASE,
    )
    return re.containsMatchIn(texte)
}

/**
 * Le type s'applique-t-il à l'activité ? Il faut une désignation renseignée et au moins
 * une activité commune (colmatage, résine ou obturation).
 */
private fun TypeInterventionPlanning.pour(a: ActivitesPlanning): Boolean =
    designation.isNotBlank() &&
        ((a.colmatage && colmatage) ||
            (a.resine && resine) ||
            (a.obturation && obturation))

/**
 * La ligne « Unité : X » n'est-elle composée QUE de pièces connues (désignations des
 * types d'intervention) ? Chaque désignation est retirée (la plus longue d'abord), puis
 * il ne doit rester que de la ponctuation/liaison (« + , / ; & - et »).
 * Une saisie libre (noms propres, effracteurs) laisse du résidu ⇒ false. Sinon true
 * (au moins une pièce retirée).
 */
internal fun ligneDeTypes(ligne: String, types: List<TypeInterventionPlanning>): Boolean {
    var reste = ligne
    // Longer designations are removed first, so a shorter designation contained in a longer one
    // cannot split it and leave residue.
    for (t in types
        .filter { it.designation.isNotBlank() }
        .sortedByDescending { it.designation.length }) {
        reste = reste.replace(Regex(Regex.escape(t.designation.trim()), RegexOption.IGNORE_CASE), " ")
    }
    // The reste != ligne check makes a line holding only separators, or an empty line, return
    // false, since nothing was removed.
    return reste.replace(Regex("[+,/;&-]|\\bet\\b"), " ").isBlank() && reste != ligne
}

/**
 * Heure stockée (« HHMM » ou vide) → affichage « HH:MM » (sans secondes).
 */
internal fun versAffichage(h: String): String {
    // Non-digits are dropped, then the digits are padded and the last four kept: "930" gives
    // "09:30", "" gives "00:00", and "12345" gives "23:45".
    val c = h.filter { it.isDigit() }.padStart(4, '0').takeLast(4)
    return "${c.take(2)}:${c.takeLast(2)}"
}

/** Valeur du champ time (« HH:MM ») → chaîne serveur « HHMM » ; null si invalide/vide. */
internal fun versServeur(h: String): String? {
    val c = h.filter { it.isDigit() }
    val s = when (c.length) {
        // One or two digits are read as hours only, so "9" becomes "0900".
        1, 2 -> c.padStart(2, '0') + "00"
        // Three digits are read as H plus MM, so "930" becomes "0930".
        3 -> "0" + c
        4 -> c
        else -> return null
    }
    // Out-of-range parts are rejected, so "2560" gives hh 25 and returns null.
    val hh = s.take(2).toInt(); val mm = s.takeLast(2).toInt()
    return if (hh in 0..23 && mm in 0..59) s else null
}

/*
 * Builds the edit form for one planning sheet inside a parent Column: a gradient header, a
 * scrollable form on the left, a team panel on the right and a footer with Cancel and Save. Each
 * editable value is a MutableState created under remember(f), so it is seeded from the sheet's
 * intervention and reset whenever a different FichePlanning arrives. The unit, appliance, type
 * selection and remarks fields are rebuilt by parsing the intervention's descriptif line by line.
 * Save runs a lambda that passes every state holder, the enregistrer callback and the erreur and
 * submitting flags to valider, and the footer reads those same two flags to show progress or
 * an error.
 */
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

    // Clamped to the four pastilles offered below: a stored 0 becomes 1 and a stored 5 becomes 4,
    // so exactly one pastille always shows as selected.
    val importance = remember(f) { mutableStateOf(inter.importance.coerceIn(1, 4)) }
    val dateIso = remember(f) { mutableStateOf(iso(inter.dates.jourDebut)) }
    // If the converted end day is an empty string, the start day is used instead, so the range
    // opens as a single day rather than with a blank end.
    val dateFinIso = remember(f) {
        val fin = iso(inter.dates.jourFin)
        mutableStateOf(fin.ifEmpty { iso(inter.dates.jourDebut) })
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
                LIGNE_ETIQUETEE.find(ligne) == null && contientMot(ligne, t.designation)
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
                            !ligneDeTypes(it, tousTypes)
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
    val typesProposes = tousTypes.filter { it.pour(activites.value) }

    // The lambda is remembered against all of its inputs, so the Save button keeps one instance
    // until an input changes. typesProposes is a new list on every pass, but List equality
    // compares contents, so it only forces a new lambda when the proposed types actually differ.
    // erreur and submitting are passed through but are not keys.
    val onEnregistrer: () -> Unit = remember(inter, typesProposes, scope, heureDebut, heureFin, dateIso, dateFinIso, secteur, activites, importance, demandeur, unite, appareil, remarques, typesSelection, equipe, enregistrer, onEnregistre) {
        { valider(inter, typesProposes, scope, heureDebut, heureFin, dateIso, dateFinIso, erreur, secteur, activites, submitting, importance, demandeur, unite, appareil, remarques, typesSelection, equipe, enregistrer, onEnregistre) }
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
                // Each triple holds a level, a label and a colour. Levels 1 to 4 match the range
                // importance is clamped to.
                for ((n, lib, couleur) in listOf(
                    Triple(1, "Standard", Color(0xFF16A34A)),
                    Triple(2, "Moyenne", Color(0xFFD97706)),
                    Triple(3, "Urgent", Color(0xFFDC2626)),
                    Triple(4, "Prise de cote", Color(0xFF06B6D4)),
                )) {
                    // Keyed on the holder and the level, so each pastille keeps a stable click
                    // lambda across recompositions.
                    val choisirImportance = remember(importance, n) { { setImportance(importance, n) } }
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
                    ) { FicheDates(duree, dateIso, dateFinIso) }
                    Spacer(Modifier.height(8.dp))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        itemVerticalAlignment = Alignment.CenterVertically,
                    ) { DureeSection(duree, dateIso, dateFinIso) }
                    Spacer(Modifier.height(10.dp))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        itemVerticalAlignment = Alignment.CenterVertically,
                    ) { HeureSection(heureDebut, heureFin) }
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
                    ) { SecteurSection(choixSecteurs, secteur) }
                }
            }

            Spacer(Modifier.height(18.dp))

            // ── Interrupteurs d'activités ───────────────────────────────────────────────
            Titre("Activités", Icons.Outlined.Layers)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each toggle's callback is remembered per activites holder. Ticking or unticking
                // changes typesProposes on the next pass, which in turn changes the chips shown
                // below.
                val setCol = remember(activites) { { c: Boolean -> setPremiereActivite(activites, c) } }
                Interrupteur("Colmatage", Icons.Outlined.Plumbing, activites.value.colmatage, Color(0xFF6366F1), Modifier.weight(1f), onChange = setCol)
                val setObt = remember(activites) { { c: Boolean -> updateActivitesOption1(activites, c) } }
                Interrupteur("Obturation", Icons.Outlined.Settings, activites.value.obturation, Color(0xFF0EA5E9), Modifier.weight(1f), onChange = setObt)
                val setRes = remember(activites) { { c: Boolean -> updateActivitesOption2(activites, c) } }
                Interrupteur("Résine", Icons.Outlined.Science, activites.value.resine, Color(0xFFEC4899), Modifier.weight(1f), onChange = setRes)
                val setPdc = remember(activites) { { c: Boolean -> updateActivitesOption3(activites, c) } }
                Interrupteur("Prise de cote", Icons.Outlined.Straighten, activites.value.priseDeCote, Color(0xFF06B6D4), Modifier.weight(1f), onChange = setPdc)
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
                ) { TypeChips(typesProposes, typesSelection) }
                // The transform never changes, so it is remembered with no key.
                val libelleType = remember { { t: TypeInterventionPlanning -> designationType(t) } }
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
            VChamp(remarques.value, onRemarques, Modifier.fillMaxWidth().height(76.dp), libelle = "Remarques", lignes = 3)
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
            ) { EditionFicheEquipeChips(equipe) }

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
                // onSalarieAjoute. The lambda is keyed on the team holder and the employee.
                proposes.forEach { s: SalariePlanning ->
                    val onClickAjouterSalarie = remember(equipe, s) { { onSalarieAjoute(s, equipe, rechercheSalarie) } }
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
        VBouton("Annuler", onAnnuler, couleur = Pro.texte2, actif = !submitting.value)
        VBouton("Enregistrer", onEnregistrer, icone = Icons.Outlined.Save, couleur = Pro.primaire, actif = !submitting.value, plein = true)
    }
}

/*
 * Draws two stateless pieces of the planning edit screen from the Pro theme colors: a bold heading
 * led by a tinted icon, and a pill-shaped toggle. The pill's look comes only from the active flag
 * and color the caller passes. A click is only reported through onClick, so the caller must update
 * its own state for the pill to change.
 */
// Excerpt of the planning edition screen's file: the title row with its icon,
// and the selectable badge ("pastille") with an optional check mark.
@Composable
private fun Titre(titre: String, icone: ImageVector) {
    Row(Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // A null content description marks the icon as decorative, since the text beside it
        // carries the meaning.
        Icon(icone, null, modifier = Modifier.size(17.dp), tint = Pro.primaire)
        Spacer(Modifier.width(6.dp))
        Text(titre, color = Pro.texte, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun Pastille(
    libelle: String, active: Boolean, couleur: Color,
    avecCoche: Boolean = false, onClick: () -> Unit,
) {
    // One shape is shared by clip and border, so the fill, click ripple and outline all follow the
    // same rounded corners.
    val forme = RoundedCornerShape(16.dp)
    Row(
        Modifier
            .clip(forme)
            .background(if (active) couleur else Pro.surface3)
            .border(1.dp, if (active) couleur else Pro.bordure, forme)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The check appears only when both flags are true. With avecCoche true but inactive, only
        // the label shows, so the pill widens when it becomes active.
        if (avecCoche && active) {
            Icon(Icons.Outlined.Check, null, modifier = Modifier.size(14.dp), tint = Color.White)
            Spacer(Modifier.width(4.dp))
        }
        Text(
            libelle,
            color = if (active) Color.White else Pro.texte2,
            fontSize = 12.5.sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
        )
    }
}

/*
 * Provides two private helpers: a clickable toggle tile whose background, border, disc, icon and
 * label all follow a single actif flag, and a formatter that reorders dash-separated date parts
 * for display. The tile holds no state of its own, so it changes look only when its caller passes
 * a new actif value after onChange fires.
 */
// Toggle tile: a rounded, bordered column with a coloured disc (check mark when active,
// the given icon otherwise) above the label; a click reports the inverted state.
@Composable
private fun Interrupteur(
    libelle: String,
    icone: ImageVector,
    actif: Boolean,
    couleur: Color,
    modifier: Modifier,
    onChange: (Boolean) -> Unit,
) {
    // The same shape goes to clip and to border, so the tinted fill and the 1.5 dp outline share
    // the 14 dp corners.
    val forme = RoundedCornerShape(14.dp)
    // Modifier order matters here: the caller's modifier wraps everything, clip comes before
    // background so the tint stays inside the corners, and clickable comes before padding so the
    // 10 dp vertical padding is part of the hit area.
    Column(
        modifier = modifier
            .clip(forme)
            .background(if (actif) couleur.copy(alpha = 0.14f) else Pro.surface3.copy(alpha = 0.5f))
            .border(1.5.dp, if (actif) couleur else Pro.bordure, forme)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable { onChange(!actif) }
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Alpha sits after background in the chain, so an inactive tile shows the disc at full
        // opacity with only the white icon dimmed to 70%.
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(if (actif) couleur else Pro.bordure)
                .alpha(if (actif) 1f else 0.7f),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (actif) Icons.Outlined.Check else icone,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.White,
            )
        }
        Spacer(Modifier.height(5.dp))
        Text(
            libelle,
            color = if (actif) Pro.texte else Pro.discret,
            fontSize = 12.5.sp,
            fontWeight = if (actif) FontWeight.Bold else FontWeight.Medium,
        )
    }
}

// Turns an ISO date (yyyy-MM-dd) into dd/MM/yyyy, or a dash when it doesn't have three parts.
private fun formatDateFr(iso: String): String {
    // Any three-part string is reordered without checking its parts, so "a-b-c" gives "c/b/a". An
    // empty string splits into one part and yields the dash.
    val p = iso.split("-")
    return if (p.size == 3) "${p[2]}/${p[1]}/${p[0]}" else "—"
}

/*
 * Holds the state of a form that edits a planning intervention, as Compose MutableState values,
 * plus small getter and setter pairs over each of them. changerDebut moves the start date and
 * shifts the end date so the duration stays the same. valider checks the fields in a fixed order
 * and stops at the first failure, writing its message into erreur. When every check passes, it
 * builds a ModificationPlanning and saves it in a coroutine, using enCours to mark that a save is
 * running.
 */
/**
 * Reads and writes the importance value, which valider copies as is into the modification.
 */
private fun importanceValue(importance: MutableState<Int>): Int = importance.value
private fun setImportance(importance: MutableState<Int>, n: Int) { importance.value = n }

/** "AAAAMMJJ" → "AAAA-MM-JJ" ; "" si non daté. */
private fun iso(aaaammjj: String): String =
    if (aaaammjj.length == 8) "${aaaammjj.take(4)}-${aaaammjj.substring(4, 6)}-${aaaammjj.takeLast(2)}" else ""

/**
 * Start date in "AAAA-MM-JJ" form; an empty or blank value means no date is chosen yet.
 */
private fun dateIsoValue(dateIso: MutableState<String>): String = dateIso.value
private fun setDateIso(dateIso: MutableState<String>, s: String) { dateIso.value = s }

/**
 * End date in the same ISO form; valider requires it to be on or after the start date.
 */
private fun dateFinIsoValue(dateFinIso: MutableState<String>): String = dateFinIso.value
private fun setDateFinIso(dateFinIso: MutableState<String>, s: String) { dateFinIso.value = s }

/**
 * Changer la date de début recale la date de fin pour conserver la durée
 * (au moins un jour).
 */
internal fun changerDebut(
    duree: Int,
    dateIso: MutableState<String>,
    dateFinIso: MutableState<String>,
    nouveau: String
) {
    // A duration below one day counts as one, so the end date is never before the new start. For
    // example, duree 3 with a start on day N gives an end on day N+2, while duree 0 gives an end
    // on day N.
    val n = duree.coerceAtLeast(1)
    // The start date is stored even when it cannot be parsed.
    setDateIso(dateIso, nouveau)
    // If joursDepuisDateIso returns null, the end date keeps its previous value.
    joursDepuisDateIso(nouveau)?.let {
        setDateFinIso(dateFinIso, dateIsoDepuisJours(it + n - 1L))
    }
}

/** Contrôle le formulaire puis lance l'enregistrement de la modification. */
private fun valider(
    intervention: InterventionPlanning,
    typesProposes: List<TypeInterventionPlanning>,
    portee: CoroutineScope,
    debut: MutableState<String>,
    fin: MutableState<String>,
    dateIso: MutableState<String>,
    dateFinIso: MutableState<String>,
    erreur: MutableState<String?>,
    secteur: MutableState<SecteurPlanning>,
    activites: MutableState<ActivitesPlanning>,
    enCours: MutableState<Boolean>,
    importance: MutableState<Int>,
    demandeur: MutableState<String>,
    unite: MutableState<String>,
    appareil: MutableState<String>,
    remarques: MutableState<String>,
    types: MutableState<Set<Long>>,
    equipe: MutableState<List<Pair<Long, SalariePlanning>>>,
    enregistrer: suspend (ModificationPlanning) -> Unit,
    onEnregistre: () -> Unit
) {
    // Either result may be null; the check at 77 catches this only after the date and imputation
    // checks.
    val d = versServeur(debut.value)
    val f = versServeur(fin.value)
    when {
        dateIso.value.isBlank() || dateFinIso.value.isBlank() ->
            erreur.value = "Choisissez les dates de début et de fin."
        // A plain string comparison orders the dates correctly because both use the fixed-width
        // form "AAAA-MM-JJ".
        dateFinIso.value < dateIso.value ->
            erreur.value = "La date de fin doit être le même jour ou après la date de début."
        secteur.value.nom.isBlank() -> erreur.value = "Choisissez l'imputation."
        // Once this branch is passed, d and f are non-null, so they can be compared below and
        // passed to ModificationPlanning.
        d == null || f == null -> erreur.value = "Horaire invalide (format HH:MM)."
        // On a single day, the end time must be strictly later than the start time; over several
        // days, any times are accepted.
        dateFinIso.value == dateIso.value && f <= d ->
            erreur.value = "L'heure de fin doit être après l'heure de début."
        !activites.value.colmatage && !activites.value.obturation && !activites.value.resine && !activites.value.priseDeCote ->
            erreur.value = "Cochez au moins une activité."
        else -> {
            // Clears any earlier message before the save starts.
            erreur.value = null
            enCours.value = true
            // Removing the dashes gives the dates back in "AAAAMMJJ" form, the reverse of iso.
            // Only proposed types whose id is selected are kept, in the order of typesProposes.
            val m = ModificationPlanning(
                intervention.id,
                importance.value,
                dateIso.value.replace("-", ""),
                dateFinIso.value.replace("-", ""),
                secteur.value,
                d,
                f,
                demandeur.value,
                unite.value,
                appareil.value,
                remarques.value,
                activites.value,
                typesProposes.filter { it.id in types.value },
                equipe.value
            )
            // launch returns at once, so valider ends before the save has finished.
            portee.launch {
                try {
                    enregistrer(m)
                    // onEnregistre runs only when enregistrer returns without throwing.
                    onEnregistre()
                } catch (e: CancellationException) {
                    // A cancelled save (the form left the screen) is no failure to report.
                    throw e
                } catch (e: Exception) {
                    // An exception with no message falls back to a generic text.
                    erreur.value = e.message ?: "Enregistrement impossible."
                } finally {
                    // Runs after both success and failure, so the form is released from its
                    // in-progress state.
                    enCours.value = false
                }
            }
        }
    }
}

private fun debutValue(debut: MutableState<String>): String = debut.value
private fun setDebut(debut: MutableState<String>, s: String) { debut.value = s }

private fun finValue(fin: MutableState<String>): String = fin.value
private fun setFin(fin: MutableState<String>, s: String) { fin.value = s }

/**
 * Activity flags; valider requires at least one of the four to be set.
 */
private fun activitesValue(activites: MutableState<ActivitesPlanning>): ActivitesPlanning = activites.value
private fun setActivites(activites: MutableState<ActivitesPlanning>, a: ActivitesPlanning) { activites.value = a }

/**
 * Selected type ids; valider turns them into TypeInterventionPlanning objects by filtering
 * typesProposes.
 */
private fun typesValue(types: MutableState<Set<Long>>): Set<Long> = types.value
private fun setTypes(types: MutableState<Set<Long>>, s: Set<Long>) { types.value = s }

private fun demandeurValue(demandeur: MutableState<String>): String = demandeur.value
private fun setDemandeur(demandeur: MutableState<String>, s: String) { demandeur.value = s }

private fun uniteValue(unite: MutableState<String>): String = unite.value
private fun setUnite(unite: MutableState<String>, s: String) { unite.value = s }

private fun appareilValue(appareil: MutableState<String>): String = appareil.value
private fun setAppareil(appareil: MutableState<String>, s: String) { appareil.value = s }

private fun remarquesValue(remarques: MutableState<String>): String = remarques.value
private fun setRemarques(remarques: MutableState<String>, s: String) { remarques.value = s }

/**
 * Team members as pairs of a Long and a SalariePlanning, passed unchanged into the modification.
 */
private fun equipeValue(equipe: MutableState<List<Pair<Long, SalariePlanning>>>): List<Pair<Long, SalariePlanning>> = equipe.value
private fun setEquipe(equipe: MutableState<List<Pair<Long, SalariePlanning>>>, e: List<Pair<Long, SalariePlanning>>) { equipe.value = e }

private fun secteurValue(secteur: MutableState<SecteurPlanning>): SecteurPlanning = secteur.value
private fun setSecteur(secteur: MutableState<SecteurPlanning>, s: SecteurPlanning) { secteur.value = s }

/**
 * Reads and writes the text of the staff search.
 */
private fun rechercheSalarieValue(rechercheSalarie: MutableState<String>): String = rechercheSalarie.value
private fun setRechercheSalarie(rechercheSalarie: MutableState<String>, s: String) { rechercheSalarie.value = s }

/**
 * Set to true by valider before the coroutine starts and back to false in its finally block.
 */
private fun enCoursValue(enCours: MutableState<Boolean>): Boolean = enCours.value
private fun setEnCours(enCours: MutableState<Boolean>, b: Boolean) { enCours.value = b }

/**
 * A null value means no error; valider clears it on the path that saves.
 */
private fun erreurValue(erreur: MutableState<String?>): String? = erreur.value
private fun setErreur(erreur: MutableState<String?>, s: String?) { erreur.value = s }

/*
 * Shows the start and end dates of a planning form, each as a formatted label plus a calendar
 * button, and keeps the end date in step with a duration in days. Both dates live in shared
 * MutableState strings holding ISO dates, so the caller and these helpers read and write the same
 * values. applyDuree turns the start date into a day count and writes back the end date.
 */
// Start and end date fields of the planning form, each with its calendar button.
@Composable
private fun FlowRowScope.FicheDates(
    duree: Int,
    dateIso: androidx.compose.runtime.MutableState<String>,
    dateFinIso: androidx.compose.runtime.MutableState<String>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Début", color = Pro.discret, fontSize = 12.sp, modifier = Modifier.width(40.dp))
        Text(formatDateFr(dateIsoValue(dateIso)), color = Pro.texte, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.widthIn(min = 92.dp))
        // The callback is remembered with duree as a key, so a new duration gives a new lambda
        // instead of one that keeps the old duree.
        BoutonCalendrier(iso = dateIsoValue(dateIso), onChoix = remember(duree, dateIso, dateFinIso) { { it: String -> changerDebut(duree, dateIso, dateFinIso, it) } })
        Spacer(Modifier.width(18.dp))
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Fin", color = Pro.discret, fontSize = 12.sp, modifier = Modifier.width(30.dp))
        Text(formatDateFr(dateFinIsoValue(dateFinIso)), color = Pro.texte, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.widthIn(min = 92.dp))
        // Only dateFinIso is a key because this callback reads nothing else.
        BoutonCalendrier(iso = dateFinIsoValue(dateFinIso), onChoix = remember(dateFinIso) { { it: String -> setDateFinIso(dateFinIso, it) } })
    }
}

// Sets the end date so that the period from the start date lasts the given number of days.
internal fun applyDuree(
    dateIso: androidx.compose.runtime.MutableState<String>,
    duree: Int,
    dateFinIso: androidx.compose.runtime.MutableState<String>,
) {
    // If the start date gives no day count (null), the function returns and leaves the end date
    // unchanged.
    val debut = joursDepuisDateIso(dateIsoValue(dateIso)) ?: return
    // The minus one counts both ends of the period: start day 100 with duree 3 gives day 102 (days
    // 100, 101, 102), and duree 1 makes the end equal the start.
    setDateFinIso(dateFinIso, dateIsoDepuisJours(debut + duree - 1L))
}

/*
 * Editing sections for a planning entry, each laid out inside a FlowRow. Every section reads its
 * current value through a helper (debutValue, finValue, secteurValue, activitesValue) and writes
 * through a matching setter, so on each recomposition a chip shows as selected when it equals the
 * current state.
 */
/** Pastilles de durée de 1 à 5 jours ; au-delà, la durée est affichée en texte. */
@Composable
private fun FlowRowScope.DureeSection(
    duree: Int,
    dateIso: MutableState<String>,
    dateFinIso: MutableState<String>,
) {
    Text("Durée", modifier = Modifier.width(42.dp), color = Pro.discret, fontSize = 12.sp)
    for (n in 1..5) {
        // The label is pluralised for n above 1, so 1 gives "1 jour" and 3 gives "3 jours". A chip
        // shows as selected only when duree equals n.
        Pastille("$n jour" + if (n > 1) "s" else "", duree == n, Pro.primaire) { applyDuree(dateIso, n, dateFinIso) }
    }
    // Durations above 5 have no chip, so they appear as plain text. A duration of 0 or less shows
    // neither a chip nor text.
    if (duree > 5) Text("$duree jours", color = Pro.primaire, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
}

/** Champs d'heure de début et de fin, avec des créneaux prédéfinis. */
@Composable
private fun FlowRowScope.HeureSection(debut: MutableState<String>, fin: MutableState<String>) {
    VChamp(debutValue(debut), { setDebut(debut, it) }, Modifier.width(100.dp), libelle = "Heure début")
    VChamp(finValue(fin), { setFin(fin, it) }, Modifier.width(100.dp), libelle = "Heure fin")
    // A preset shows as selected only when both the start and end strings match it exactly.
    // Clicking it sets both fields.
    listOf(Triple("Matin", "08:00", "12:00"), Triple("Après-midi", "13:30", "17:00"), Triple("Journée", "08:00", "17:00"))
        .forEach { (libelle, d, fn) ->
            Pastille(libelle, debutValue(debut) == d && finValue(fin) == fn, Pro.primaire) { setDebut(debut, d); setFin(fin, fn) }
        }
}

/** Choix du secteur ; les noms sont affichés avec une majuscule à chaque mot. */
@Composable
private fun FlowRowScope.SecteurSection(
    choix: List<SecteurPlanning>,
    secteur: MutableState<SecteurPlanning>,
) {
    for (sct in choix) {
        // For example, "ZONE NORD" becomes "Zone Nord".
        val libelle =
            sct.nom.lowercase().split(' ').joinToString(" ") { w -> w.replaceFirstChar { c -> c.uppercase() } }
        // Names match after trimming and ignoring case, so " zone nord" selects "ZONE NORD".
        Pastille(libelle, sct.nom.trim().equals(secteurValue(secteur).nom.trim(), ignoreCase = true), Pro.primaire) { setSecteur(secteur, sct) }
    }
}

/** Met à jour la première case des activités. */
private fun setPremiereActivite(activites: MutableState<ActivitesPlanning>, coche: Boolean) {
    // The flag is passed by position, so it fills the first parameter of copy.
    setActivites(activites, activitesValue(activites).copy(coche))
}

/*
 * Holds planning-sheet edit state in MutableState holders and changes it through small helpers
 * that read the current value, build a replacement and write it back with the matching setter.
 * Activity flags change by data-class copy, keeping the other fields, while intervention types are
 * a set of ids toggled by chips.
 */
// Second field of ActivitesPlanning, the other fields are kept as they are.
private fun updateActivitesOption1(activites: MutableState<ActivitesPlanning>, coche: Boolean) {
    // One read feeds all three kept fields, so they come from the same snapshot.
    val courant = activitesValue(activites)
    setActivites(
        activites,
        courant.copy(courant.component1(), coche, courant.component3(), courant.component4()),
    )
}

private fun updateActivitesOption2(activites: MutableState<ActivitesPlanning>, coche: Boolean) {
    // Only resine changes; copy keeps every other field.
    setActivites(activites, activitesValue(activites).copy(resine = coche))
}

private fun updateActivitesOption3(activites: MutableState<ActivitesPlanning>, coche: Boolean) {
    setActivites(activites, activitesValue(activites).copy(priseDeCote = coche))
}

// One checkable chip per proposed intervention type; clicking toggles its id in the selection.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.TypeChips(
    typesProposes: List<TypeInterventionPlanning>,
    types: MutableState<Set<Long>>,
) {
    typesProposes.forEach { type ->
        val coche = typesValue(types).contains(type.id)
        // The chip's checked state comes from the set as it was when the chip was composed.
        Pastille(
            libelle = type.designation,
            active = coche,
            couleur = Pro.primaire,
            avecCoche = true,
            onClick = {
                setTypes(types, if (coche) typesValue(types) - type.id else typesValue(types) + type.id)
            },
        )
    }
}

private fun designationType(type: TypeInterventionPlanning): CharSequence = type.designation

/**
 * Forwards unchanged to the setter.
 */
private fun updateDemandeur(demandeur: MutableState<String>, valeur: String) {
    setDemandeur(demandeur, valeur)
}

private fun updateUnite(unite: MutableState<String>, valeur: String) {
    setUnite(unite, valeur)
}

private fun updateAppareil(appareil: MutableState<String>, valeur: String) {
    setAppareil(appareil, valeur)
}

private fun updateRemarques(remarques: MutableState<String>, valeur: String) {
    setRemarques(remarques, valeur)
}

/*
 * Shows each team member of a planning sheet as a rounded chip with an initials badge, the full
 * name and a close button. The list lives in the caller's MutableState: the chips only read it,
 * and the close button writes a filtered copy back, so Compose recomposes the row without that
 * member.
 */
// Draws the chips of the team members in a flow row; each chip can remove its member.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.EditionFicheEquipeChips(equipe: MutableState<List<Pair<Long, SalariePlanning>>>) {
    // The Long in each pair is ignored here, and chips appear in list order.
    for ((_, s) in equipe.value) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(Pro.primaireDoux)
                .padding(start = 4.dp, end = 4.dp, top = 3.dp, bottom = 3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.size(26.dp)
                    .clip(CircleShape).background(Pro.primaire),
                contentAlignment = Alignment.Center
            ) {
                // Initials take the first character of prenom and of the trimmed nom, then
                // uppercase them. For example, "jean" and " dupont" give "JD". An empty name part
                // adds nothing.
                Text(
                    "${s.prenom.take(1)}${s.nom.trim().take(1)}".uppercase(),
                    color = Color.White,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.width(6.dp))
            Text(
                s.nomComplet.trim(),
                color = Pro.texte,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The lambda is remembered per state and member, so the same instance is kept across
            // recompositions. It removes every entry whose idSalarie matches, duplicates included.
            // Assigning equipe.value is what makes the chip disappear.
            val remove = remember(equipe, s) {
                { equipe.value = equipe.value.filterNot { it.second.idSalarie == s.idSalarie } }
            }
            // A 22 dp circular hit area with a hand cursor on hover, set slightly apart from the
            // name.
            Box(
                modifier = Modifier
                    .padding(start = 4.dp)
                    .size(22.dp)
                    .clip(CircleShape)
                    .pointerHoverIcon(PointerIcon.Hand)
                    .clickable(onClick = remove),
                contentAlignment = Alignment.Center
            ) {
                // The content description names the member, so screen readers can tell the close
                // buttons apart.
                Icon(
                    Icons.Outlined.Close, "Retirer ${s.nomComplet}",
                    modifier = Modifier.size(14.dp), tint = Pro.texte2
                )
            }
        }
    }
}

/*
 * Two private handlers update Compose state for a planning sheet: one stores the typed search
 * text, the other adds a picked employee to the team and clears the search.
 */
/** Met à jour le texte de recherche de salarié saisi dans la fiche. */
private fun onRechercheSalarieChange(rechercheSalarie: MutableState<String>, it: String) {
    rechercheSalarie.value = it
}

/** Ajoute un salarié choisi à l'équipe de la fiche, avec le code 0, puis vide la
 *  recherche. */
private fun onSalarieAjoute(
    s: SalariePlanning,
    equipe: MutableState<List<Pair<Long, SalariePlanning>>>,
    rechercheSalarie: MutableState<String>,
) {
    // A new list is assigned so Compose sees the change, and an employee already in the team is
    // appended again.
    equipe.value = equipe.value + (0L to s)
    rechercheSalarie.value = ""
}
