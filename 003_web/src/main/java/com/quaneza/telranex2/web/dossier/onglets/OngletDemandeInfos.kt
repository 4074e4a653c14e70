/*
 * Renders the « Demande d'infos » tab as one scrolling form over a DemandeInfos: general data,
 * fluid, leak location (bolted assembly, valve, gland, pipe or fitting), site conditions, means of
 * intervention (one Moyen row each), observations, planned intervention, order and validation.
 * Like the other tabs, it never changes its DemandeInfos: every edit goes up through onModifier as
 * a function from the current form to an updated copy.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaneza.telranex2.model.DemandeInfos
import com.quaneza.telranex2.model.MoyensIntervention
import com.quaneza.telranex2.web.components.TitreBloc
import com.quaneza.telranex2.web.components.VCase
import com.quaneza.telranex2.web.components.VChamp
import com.quaneza.telranex2.web.components.VChampDate
import com.quaneza.telranex2.web.components.VChampDecimal
import com.quaneza.telranex2.web.components.VChampEntier
import com.quaneza.telranex2.web.components.VSection
import com.quaneza.telranex2.web.theme.VColors

/** Onglet « Demande d'infos » : le formulaire de la DI ; chaque saisie passe par [onModifier]. */
@Composable
fun OngletDemandeInfos(
    di: DemandeInfos,
    onModifier: ((DemandeInfos) -> DemandeInfos) -> Unit,
) {
    // The whole form scrolls as one column, and each section is a VSection with its own icon and
    // accent colour.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        VSection("Général", icone = Icons.Outlined.Description, accent = VColors.bleu) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each callback sends a function of the current form, it, rather than a copy of
                // the captured di. Several edits therefore build on one another even if the caller
                // applies them before the next recomposition.
                VChamp(di.civiliteDemandeur, { v -> onModifier { it.copy(civiliteDemandeur = v) } }, Modifier.width(80.dp), libelle = "Civilité")
                VChamp(di.demandeur, { v -> onModifier { it.copy(demandeur = v) } }, Modifier.weight(1f), libelle = "Demandeur")
                VChampDate(di.date, { v -> onModifier { it.copy(date = v) } }, Modifier.width(170.dp), libelle = "Date")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                VChamp(di.unite, { v -> onModifier { it.copy(unite = v) } }, Modifier.weight(1f), libelle = "Unité")
                VChamp(di.numeroAppareil, { v -> onModifier { it.copy(numeroAppareil = v) } }, Modifier.weight(1f), libelle = "N° appareil")
                VChamp(di.numeroDossier, { v -> onModifier { it.copy(numeroDossier = v) } }, Modifier.weight(1f), libelle = "N° dossier")
            }
        }
        VSection("Fluide", icone = Icons.Outlined.Science, accent = VColors.violet) {
            VChamp(di.designationFluide, { v -> onModifier { it.copy(designationFluide = v) } }, Modifier.fillMaxWidth(), libelle = "Désignation du fluide")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                VChampDecimal(di.pressionService, { v -> onModifier { it.copy(pressionService = v) } }, Modifier.weight(1f), libelle = "Pression de service (bar)")
                VChampDecimal(di.pressionCalcul, { v -> onModifier { it.copy(pressionCalcul = v) } }, Modifier.weight(1f), libelle = "Pression de calcul (bar)")
                VChampDecimal(di.temperatureService, { v -> onModifier { it.copy(temperatureService = v) } }, Modifier.weight(1f), libelle = "Température de service (°C)")
                VChampDecimal(di.temperatureCalcul, { v -> onModifier { it.copy(temperatureCalcul = v) } }, Modifier.weight(1f), libelle = "Température de calcul (°C)")
            }
            // Each Triple holds a label, the current value and the update to call. Cases lays them
            // out and wraps them to new lines.
            Cases(
                Triple("CMR ou dangereux", di.cmrOuDangereux) { v: Boolean -> onModifier { it.copy(cmrOuDangereux = v) } },
                Triple("FDS transmise par le client", di.fdsTransmiseParClient) { v: Boolean -> onModifier { it.copy(fdsTransmiseParClient = v) } },
                Triple("Fluide de référence", di.fluideReferenceQuaneZa) { v: Boolean -> onModifier { it.copy(fluideReferenceQuaneZa = v) } },
            )
        }
        VSection("Emplacement de la fuite", icone = Icons.Outlined.Place, accent = VColors.rose) {
            EmplacementFuite(di, onModifier)
        }
        VSection("Conditions du site", icone = Icons.Outlined.Verified, accent = VColors.orange) {
            // c is used only to read the displayed values. Every update reads conditionsSite again
            // from it, the current form, before copying.
            val c = di.conditionsSite
            Cases(
                Triple("Vibration", c.vibration) { v: Boolean -> onModifier { it.copy(conditionsSite = it.conditionsSite.copy(vibration = v)) } },
                Triple("Instrumentation", c.instrumentation) { v: Boolean -> onModifier { it.copy(conditionsSite = it.conditionsSite.copy(instrumentation = v)) } },
                Triple("Matage autorisé", c.matageAutorise) { v: Boolean -> onModifier { it.copy(conditionsSite = it.conditionsSite.copy(matageAutorise = v)) } },
                Triple("Zone contrôlée", c.zoneControlee) { v: Boolean -> onModifier { it.copy(conditionsSite = it.conditionsSite.copy(zoneControlee = v)) } },
                Triple("Zone ATEX", c.zoneAtex) { v: Boolean -> onModifier { it.copy(conditionsSite = it.conditionsSite.copy(zoneAtex = v)) } },
                Triple("Présence d'amiante", c.presenceAmiante) { v: Boolean -> onModifier { it.copy(conditionsSite = it.conditionsSite.copy(presenceAmiante = v)) } },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                VChamp(c.classementGroupeQualite, { v -> onModifier { it.copy(conditionsSite = it.conditionsSite.copy(classementGroupeQualite = v)) } }, Modifier.weight(1f), libelle = "Classement / groupe qualité")
                VChamp(c.documentFourni, { v -> onModifier { it.copy(conditionsSite = it.conditionsSite.copy(documentFourni = v)) } }, Modifier.weight(1f), libelle = "Document fourni")
            }
        }
        VSection("Moyens d'intervention", icone = Icons.Outlined.Groups, accent = VColors.sarcelle) {
            // moyens builds the rows from the current MoyensIntervention. Its maj turns a change
            // to the moyens into a change to the whole form.
            moyens(di.moyens) { t -> onModifier { it.copy(moyens = t(it.moyens)) } }.forEach { LigneMoyen(it) }
            VChamp(di.moyens.autreDescription, { v -> onModifier { it.copy(moyens = it.moyens.copy(autreDescription = v)) } }, Modifier.fillMaxWidth(), libelle = "Autre (précisez)")
        }
        // Observations is a four-line text field placed outside any section.
        VChamp(di.observations, { v -> onModifier { it.copy(observations = v) } }, Modifier.fillMaxWidth(), lignes = 4, libelle = "Observations")
        VSection("Intervention prévue", icone = Icons.Outlined.Build, accent = VColors.vert) {
            val i = di.intervention
            // maj applies a change to the intervention block of the current form, so each checkbox
            // below only states its own field.
            fun maj(t: (com.quaneza.telranex2.model.InterventionPrevue) -> com.quaneza.telranex2.model.InterventionPrevue) =
                onModifier { it.copy(intervention = t(it.intervention)) }
            // Faisabilité is entered as an integer.
            VChampEntier(i.faisabilite, { v -> maj { it.copy(faisabilite = v) } }, Modifier.width(160.dp), libelle = "Faisabilité")
            Cases(
                Triple("Collier", i.collier) { v: Boolean -> maj { it.copy(collier = v) } },
                Triple("Boîte usine", i.boiteUsine) { v: Boolean -> maj { it.copy(boiteUsine = v) } },
                Triple("Boîte prémoulée", i.boitePremoulee) { v: Boolean -> maj { it.copy(boitePremoulee = v) } },
                Triple("PE", i.pe) { v: Boolean -> maj { it.copy(pe = v) } },
                Triple("Réinjection", i.reinjection) { v: Boolean -> maj { it.copy(reinjection = v) } },
                Triple("Changement de tiges", i.changementTiges) { v: Boolean -> maj { it.copy(changementTiges = v) } },
                Triple("Pose de bagues", i.poseBagues) { v: Boolean -> maj { it.copy(poseBagues = v) } },
                Triple("Spéciale", i.speciale) { v: Boolean -> maj { it.copy(speciale = v) } },
                Triple("Préventif", i.preventif) { v: Boolean -> maj { it.copy(preventif = v) } },
                Triple("Marche / arrêt", i.marcheArret) { v: Boolean -> maj { it.copy(marcheArret = v) } },
                Triple("Soumise AM 2017", i.soumiseAm2017) { v: Boolean -> maj { it.copy(soumiseAm2017 = v) } },
            )
        }
        VSection("Commande client", accent = VColors.cyan) {
            val c = di.commande
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                VChamp(c.numeroAvis, { v -> onModifier { it.copy(commande = it.commande.copy(numeroAvis = v)) } }, Modifier.weight(1f), libelle = "N° d'avis")
                VChamp(c.numeroOt, { v -> onModifier { it.copy(commande = it.commande.copy(numeroOt = v)) } }, Modifier.weight(1f), libelle = "N° OT")
                VChamp(c.numeroOrdre, { v -> onModifier { it.copy(commande = it.commande.copy(numeroOrdre = v)) } }, Modifier.weight(1f), libelle = "N° d'ordre")
                VChamp(c.numeroCommande, { v -> onModifier { it.copy(commande = it.commande.copy(numeroCommande = v)) } }, Modifier.weight(1f), libelle = "N° de commande")
                VChamp(c.refInterneClient, { v -> onModifier { it.copy(commande = it.commande.copy(refInterneClient = v)) } }, Modifier.weight(1f), libelle = "Réf. interne client")
            }
        }
        VSection("Validation", accent = VColors.bleuTitre) {
            // v0 is only read. In every callback below, v is the new value typed by the user.
            val v0 = di.validation
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                VChamp(v0.technicienNom, { v -> onModifier { it.copy(validation = it.validation.copy(technicienNom = v)) } }, Modifier.weight(1f), libelle = "Technicien")
                VChampDate(v0.technicienDate, { v -> onModifier { it.copy(validation = it.validation.copy(technicienDate = v)) } }, Modifier.width(170.dp), libelle = "Le")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                VChamp(v0.clientNom, { v -> onModifier { it.copy(validation = it.validation.copy(clientNom = v)) } }, Modifier.weight(1f), libelle = "Client")
                VChamp(v0.clientMail, { v -> onModifier { it.copy(validation = it.validation.copy(clientMail = v)) } }, Modifier.weight(1f), libelle = "Courriel client")
                VChampDate(v0.clientDate, { v -> onModifier { it.copy(validation = it.validation.copy(clientDate = v)) } }, Modifier.width(170.dp), libelle = "Le")
            }
        }
    }
}

// Emplacement : assemblage boulonné, vanne, presse-étoupe, canalisation / accessoire, autre fuite.
@Composable
private fun ColumnScope.EmplacementFuite(di: DemandeInfos, onModifier: ((DemandeInfos) -> DemandeInfos) -> Unit) {
    // a holds the displayed values, and ab writes changes into the current form's
    // assemblageBoulonne.
    val a = di.assemblageBoulonne
    fun ab(t: (com.quaneza.telranex2.model.AssemblageBoulonne) -> com.quaneza.telranex2.model.AssemblageBoulonne) =
        onModifier { it.copy(assemblageBoulonne = t(it.assemblageBoulonne)) }
    // The "Assemblage boulonné" box only flips actif. The other fields keep their values when it
    // is unchecked.
    VCase(a.actif, { v -> ab { it.copy(actif = v) } }, "Assemblage boulonné")
    // The bolted-assembly details are shown only while actif is true. Hiding them does not clear
    // what was entered.
    if (a.actif) {
        Cases(
            Triple("Jeu de brides", a.jeuDeBrides) { v: Boolean -> ab { it.copy(jeuDeBrides = v) } },
            Triple("Chapelle", a.chapelle) { v: Boolean -> ab { it.copy(chapelle = v) } },
            Triple("Goujon", a.goujon) { v: Boolean -> ab { it.copy(goujon = v) } },
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            VChamp(a.formeBride, { v -> ab { it.copy(formeBride = v) } }, Modifier.weight(1f), libelle = "Forme de bride")
            VChamp(a.matiere, { v -> ab { it.copy(matiere = v) } }, Modifier.weight(1f), libelle = "Matière")
            VChampDecimal(a.diametreBride, { v -> ab { it.copy(diametreBride = v) } }, Modifier.weight(1f), libelle = "Ø bride")
            VChamp(a.seriePN, { v -> ab { it.copy(seriePN = v) } }, Modifier.weight(1f), libelle = "Série / PN")
        }
        // Bottom alignment lines up the "Inconnu" checkbox with the bottom of the numeric fields
        // next to it.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            VChampEntier(a.nombreBoulons, { v -> ab { it.copy(nombreBoulons = v) } }, Modifier.weight(1f), libelle = "Nombre de boulons")
            VChampDecimal(a.diametreBoulons, { v -> ab { it.copy(diametreBoulons = v) } }, Modifier.weight(1f), libelle = "Ø boulons")
            VChampEntier(a.nombreResserrage, { v -> ab { it.copy(nombreResserrage = v) } }, Modifier.weight(1f), libelle = "Nombre de resserrages")
            // "Inconnu" is independent of the count field: both can be set at once.
            VCase(a.nombreResserrageInconnu, { v -> ab { it.copy(nombreResserrageInconnu = v) } }, "Inconnu")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            VChamp(a.matiereTiges, { v -> ab { it.copy(matiereTiges = v) } }, Modifier.weight(1f), libelle = "Matière des tiges")
            VCase(a.matiereTigesInconnue, { v -> ab { it.copy(matiereTigesInconnue = v) } }, "Inconnue")
            VChamp(a.resistanceRupture, { v -> ab { it.copy(resistanceRupture = v) } }, Modifier.weight(1f), libelle = "Résistance à la rupture")
            VCase(a.resistanceRuptureInconnue, { v -> ab { it.copy(resistanceRuptureInconnue = v) } }, "Inconnue")
        }
    }
    // The valve has no on/off box, so its checkboxes are always shown.
    TitreBloc("Vanne")
    val va = di.vanne
    fun vn(t: (com.quaneza.telranex2.model.Vanne) -> com.quaneza.telranex2.model.Vanne) = onModifier { it.copy(vanne = t(it.vanne)) }
    Cases(
        Triple("Fuite vanne", va.fuiteVanne) { v: Boolean -> vn { it.copy(fuiteVanne = v) } },
        Triple("Condamnation", va.condamnation) { v: Boolean -> vn { it.copy(condamnation = v) } },
        Triple("Position ouverte", va.positionOuverte) { v: Boolean -> vn { it.copy(positionOuverte = v) } },
        Triple("Tiges démontables", va.tigesDemontables) { v: Boolean -> vn { it.copy(tigesDemontables = v) } },
        Triple("Démontage par nos soins", va.demontagePresto) { v: Boolean -> vn { it.copy(demontagePresto = v) } },
        Triple("Démontage client", va.demontageClient) { v: Boolean -> vn { it.copy(demontageClient = v) } },
        Triple("Scier la tige", va.scierTige) { v: Boolean -> vn { it.copy(scierTige = v) } },
        Triple("Sciage par nos soins", va.scierPresto) { v: Boolean -> vn { it.copy(scierPresto = v) } },
        Triple("Sciage client", va.scierClient) { v: Boolean -> vn { it.copy(scierClient = v) } },
        Triple("Corps percé", va.corpsPerce) { v: Boolean -> vn { it.copy(corpsPerce = v) } },
        Triple("Corps fissuré", va.corpsFissure) { v: Boolean -> vn { it.copy(corpsFissure = v) } },
    )
    val pe = di.presseEtoupe
    fun pr(t: (com.quaneza.telranex2.model.PresseEtoupe) -> com.quaneza.telranex2.model.PresseEtoupe) =
        onModifier { it.copy(presseEtoupe = t(it.presseEtoupe)) }
    // Like the bolted assembly, the gland box only flips actif and hides its details without
    // clearing them.
    VCase(pe.actif, { v -> pr { it.copy(actif = v) } }, "Presse-étoupe")
    if (pe.actif) {
        // injectionRisqueMouvementTige is nullable. Null shows as unchecked, and toggling the box
        // always writes true or false.
        Cases(
            Triple("Injection : risque de mouvement de la tige", pe.injectionRisqueMouvementTige == true) { v: Boolean -> pr { it.copy(injectionRisqueMouvementTige = v) } },
            Triple("Tiges corrodées", pe.tigesCorrodees) { v: Boolean -> pr { it.copy(tigesCorrodees = v) } },
            Triple("Presse-fouloir déformé", pe.presseFouloirDeforme) { v: Boolean -> pr { it.copy(presseFouloirDeforme = v) } },
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            VChamp(pe.diametreTige, { v -> pr { it.copy(diametreTige = v) } }, Modifier.weight(1f), libelle = "Ø tige")
            VChamp(pe.matiere, { v -> pr { it.copy(matiere = v) } }, Modifier.weight(1f), libelle = "Matière")
        }
    }
    // Pipe and other accessory are two separate booleans on the form itself, not inside
    // canalisationAccessoire.
    Cases(
        Triple("Canalisation", di.canalisation) { v: Boolean -> onModifier { it.copy(canalisation = v) } },
        Triple("Autre accessoire", di.autreAccessoire) { v: Boolean -> onModifier { it.copy(autreAccessoire = v) } },
    )
    // One shared detail block appears when either box is checked. Both choices write to the same
    // canalisationAccessoire.
    if (di.canalisation || di.autreAccessoire) {
        val ca = di.canalisationAccessoire
        fun cn(t: (com.quaneza.telranex2.model.CanalisationAccessoire) -> com.quaneza.telranex2.model.CanalisationAccessoire) =
            onModifier { it.copy(canalisationAccessoire = t(it.canalisationAccessoire)) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            VChamp(ca.type, { v -> cn { it.copy(type = v) } }, Modifier.weight(1f), libelle = "Type")
            VChamp(ca.matiere, { v -> cn { it.copy(matiere = v) } }, Modifier.weight(1f), libelle = "Matière")
            VChampDecimal(ca.longueurFissureMm, { v -> cn { it.copy(longueurFissureMm = v) } }, Modifier.weight(1f), libelle = "Longueur fissure (mm)")
            VChampDecimal(ca.releveEpaisseurMm, { v -> cn { it.copy(releveEpaisseurMm = v) } }, Modifier.weight(1f), libelle = "Relevé d'épaisseur (mm)")
        }
        Cases(
            Triple("Fissure longitudinale", ca.fissureLongitudinale) { v: Boolean -> cn { it.copy(fissureLongitudinale = v) } },
            Triple("Fissure circulaire", ca.fissureCirculaire) { v: Boolean -> cn { it.copy(fissureCirculaire = v) } },
            Triple("Trou dans soudure", ca.trouDansSoudure) { v: Boolean -> cn { it.copy(trouDansSoudure = v) } },
            Triple("Trou par corrosion", ca.trouParCorrosion) { v: Boolean -> cn { it.copy(trouParCorrosion = v) } },
            Triple("Trou par érosion", ca.trouParErosion) { v: Boolean -> cn { it.copy(trouParErosion = v) } },
        )
    }
    // The free text for another kind of leak is always shown, whatever is checked above.
    VChamp(di.autreTypeFuite, { v -> onModifier { it.copy(autreTypeFuite = v) } }, Modifier.fillMaxWidth(), libelle = "Autre type de fuite")
}

// Cases à cocher en ligne, passant à la ligne quand la place manque : (libellé, coché, mise à jour).
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Cases(vararg cases: Triple<String, Boolean, (Boolean) -> Unit>) {
    // The boxes wrap to new lines, with 18 dp between boxes and 6 dp between lines.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each Triple is destructured into its label, its checked state and its update, and passed
        // on to VCase.
        cases.forEach { (libelle, coche, maj) -> VCase(coche, maj, libelle) }
    }
}

// Les lignes « Moyens » ; [maj] applique une modification à l'ensemble des moyens courant.
private fun moyens(m: MoyensIntervention, maj: ((MoyensIntervention) -> MoyensIntervention) -> Unit): List<Moyen> = listOf(
    Moyen("Échafaudage", m.echafaudage, { v -> maj { it.copy(echafaudage = v) } }, client = true, pf = true),
    Moyen("Combinaison spécifique", m.combinaisonSpecifique, { v -> maj { it.copy(combinaisonSpecifique = v) } }, client = true, pf = true),
    Moyen("Masque respiratoire", m.masqueRespitaoire, { v -> maj { it.copy(masqueRespitaoire = v) } }, client = true, pf = true),
    Moyen("Assistance sécurité", m.assistanceSecurite, { v -> maj { it.copy(assistanceSecurite = v) } }, client = true, pf = true),
    Moyen("Scaphandre", m.scaphandre, { v -> maj { it.copy(scaphandre = v) } }, client = true, pf = true),
    Moyen("Outillage spécifique", m.outillageSpecifique, { v -> maj { it.copy(outillageSpecifique = v) } }, client = true, pf = true),
    Moyen("Autre", m.autre, { v -> maj { it.copy(autre = v) } }, client = true, pf = true),
)

// Une ligne « Moyens » : requis, puis fourni par le client et / ou par PF quand la ligne le permet.
@Composable
private fun LigneMoyen(m: Moyen) {
    // Each row is a label followed by up to three checkboxes for one means of intervention.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(18.dp)) {
        // The fixed 200 dp label width lines up the checkbox columns across rows.
        Text(m.libelle, Modifier.width(200.dp), fontWeight = FontWeight.SemiBold)
        // The new value is a copy of the displayed m.valeur with one flag changed, and m.maj puts
        // that whole value in place of the means.
        VCase(m.valeur.requis, { v -> m.maj(m.valeur.copy(requis = v)) }, "Requis")
        // The client and PF boxes appear only when the row's client or pf flag allows them. In
        // moyens, every row sets both to true.
        if (m.client) VCase(m.valeur.parClient, { v -> m.maj(m.valeur.copy(parClient = v)) }, "Fourni par le client")
        if (m.pf) VCase(m.valeur.parPF, { v -> m.maj(m.valeur.copy(parPF = v)) }, "Fourni par PF")
    }
}
