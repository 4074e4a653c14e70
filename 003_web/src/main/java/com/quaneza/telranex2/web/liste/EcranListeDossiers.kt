/*
 * The dossier list of the colmatage area: criteria fields over the view-model's search, a state
 * filter with the server's counts, and one row per dossier with its status lights. The filter,
 * the selection and the scroll position live in the MemoListe, so they are found again when the
 * user comes back from a dossier; that return also reloads the list. A click selects a row, a
 * double-click or the right-click menu opens the dossier through ouvrirFiche.
 */
package com.quaneza.telranex2.web.liste

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FilterAltOff
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.CriteresDossiers
import com.quaneza.telranex2.model.DossierResume
import com.quaneza.telranex2.model.EtatDossier
import com.quaneza.telranex2.model.Voyant
import com.quaneza.telranex2.presentation.DossierListViewModel
import com.quaneza.telranex2.web.components.VChamp
import com.quaneza.telranex2.web.components.iconeEtat
import com.quaneza.telranex2.web.components.isoVersFr
import com.quaneza.telranex2.web.components.ton
import com.quaneza.telranex2.web.theme.Pro

/** Liste des dossiers de colmatage. */
@Composable
fun EcranListeDossiers(vm: DossierListViewModel, nomUtilisateur: String, memo: MemoListe, ouvrirFiche: (Long) -> Unit) {
    // Collecting the view-model's state flow makes each new emission recompose the whole screen:
    // the header count, the criteria fields, the chips and the list.
    val st by vm.state.collectAsState()
    // Au retour d'un dossier, la liste (gardée par le mémo) est relue.
    LaunchedEffect(memo) { if (memo.dejaAffichee) vm.charger() else memo.dejaAffichee = true }
    // The state filter runs here, on the dossiers already loaded; memo.etat set to null means no
    // filter. The header count therefore follows the filter, while the chip counts come from the
    // server and need not match it. For example, with 40 dossiers loaded, 12 of them in state X,
    // and memo.etat = X, visibles holds 12 and the header reads "12 dossiers".
    val visibles = st.dossiers.filter { memo.etat == null || it.etat == memo.etat }

    // The header, criteria, chips and messages take their natural height. The LazyColumn below,
    // with weight(1f), gets whatever height is left.
    Column(Modifier.fillMaxSize().background(Pro.fond).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.FolderOpen, null, Modifier.size(24.dp), tint = Pro.primaire)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("Dossiers de colmatage", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Pro.texte)
                Text("Bonjour $nomUtilisateur", fontSize = 13.sp, color = Pro.texte2)
            }
            // The "s" is added only for more than one, so both 0 and 1 read "dossier" and 2 reads
            // "2 dossiers".
            Text("${visibles.size} dossier${if (visibles.size > 1) "s" else ""}", color = Pro.texte2, fontSize = 12.5.sp)
            // The clear button stays disabled while the criteria are empty (criteres.vides), and
            // its icon is dimmed to match.
            IconButton(onClick = vm::raz, enabled = !st.criteres.vides) {
                Icon(Icons.Outlined.FilterAltOff, "Effacer les critères", tint = if (st.criteres.vides) Pro.discret else Pro.texte2)
            }
            // The button is disabled while chargement is true, so it cannot start a second load
            // during a running one. During that time its icon is replaced by a small spinner.
            IconButton(onClick = vm::charger, enabled = !st.chargement) {
                if (st.chargement) CircularProgressIndicator(Modifier.size(18.dp), color = Pro.primaire, strokeWidth = 2.dp)
                else Icon(Icons.Outlined.Refresh, "Actualiser", tint = Pro.texte2)
            }
        }
        Spacer(Modifier.height(8.dp))
        // ── Critères ──
        val champs: List<Triple<String, (CriteresDossiers) -> String, CriteresDossiers.(String) -> CriteresDossiers>> = listOf(
            Triple("N° DI", { it.numeroDi }, { copy(numeroDi = it) }),
            Triple("N° dossier", { it.numeroDossier }, { copy(numeroDossier = it) }),
            Triple("Client", { it.societe }, { copy(societe = it) }),
            Triple("Site", { it.site }, { copy(site = it) }),
            Triple("Demandeur", { it.demandeur }, { copy(demandeur = it) }),
            Triple("Appareil", { it.appareil }, { copy(appareil = it) }),
            Triple("Unité", { it.unite }, { copy(unite = it) }),
            Triple("N° OT", { it.numeroOt }, { copy(numeroOt = it) }),
        )
        // Each Triple holds a label, a getter reading its field from the current criteria and a
        // copy-based setter. The setter runs inside vm.modifierCriteres, so each edit yields a new
        // CriteresDossiers with only that one field changed. The equal weights split the row width
        // across the eight fields.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            champs.forEach { (libelle, lire, ecrire) ->
                VChamp(lire(st.criteres), { t -> vm.modifierCriteres { it.ecrire(t) } }, Modifier.weight(1f), libelle = libelle, remplir = true)
            }
        }
        Spacer(Modifier.height(8.dp))
        // ── Filtre par état, avec les compteurs du serveur ──
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The "Tous" chip shows the sum of the server counts over all states. While
            // compteursEtats is null the sum is null and the chip shows no number. A click clears
            // the state filter.
            PastilleEtat(null, "Tous", st.compteursEtats?.values?.sum(), memo.etat == null) { memo.etat = null }
            // There is one chip per EtatDossier entry, in declaration order. Clicking the active
            // chip again sets memo.etat back to null, so each chip toggles its filter on and off.
            EtatDossier.entries.forEach { e ->
                PastilleEtat(e, e.libelle, st.compteursEtats?.get(e), memo.etat == e) { memo.etat = if (memo.etat == e) null else e }
            }
        }
        // The load error (red) and the automatic-refresh failure (amber) are separate fields, so
        // both messages can show at once.
        st.erreur?.let { Text("Liste indisponible : $it", Modifier.padding(top = 6.dp), color = Pro.rouge.fort, fontSize = 12.5.sp) }
        st.echecActualisationAuto?.let {
            Text("Actualisation automatique impossible : $it", Modifier.padding(top = 6.dp), color = Pro.ambre.fort, fontSize = 12.5.sp)
        }
        Spacer(Modifier.height(8.dp))
        // ── Liste ──
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Pro.surface)
                .border(1.dp, Pro.bordure, RoundedCornerShape(12.dp)),
            state = memo.defilement,
        ) {
            // Rows are keyed by dossier id, so the list keeps item identity across reloads and
            // memo.defilement stays on the same rows. Ids must be unique within visibles, because
            // LazyColumn rejects duplicate keys. The selection is written to memo before
            // ouvrirFiche, so the row is still highlighted on return.
            items(visibles, key = { it.id }) { d ->
                LigneDossier(d, d.id == memo.selection, { memo.selection = d.id }, { memo.selection = d.id; ouvrirFiche(d.id) })
            }
        }
    }
}

/** Pastille d'un état : icône, libellé et compteur ; allumée quand l'état filtre la liste. */
@Composable
private fun PastilleEtat(e: EtatDossier?, libelle: String, nombre: Int?, actif: Boolean, onClick: () -> Unit) {
    // A chip with no state (the "Tous" chip) takes the indigo tone. iconeEtat receives that same
    // null.
    val ton = e?.ton() ?: Pro.indigo
    // The clip comes before the background so the fill keeps the pill shape. The clickable comes
    // before the padding so the padded area also reacts to clicks.
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(if (actif) ton.fort else ton.doux).border(1.dp, ton.bordure, RoundedCornerShape(50))
            .pointerHoverIcon(PointerIcon.Hand).clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(iconeEtat(e), null, Modifier.size(14.dp), tint = if (actif) Color.White else ton.fort)
        Spacer(Modifier.width(5.dp))
        // The counter is appended only when known, e.g. "Tous (40)", and otherwise the chip shows
        // the bare label.
        Text(if (nombre != null) "$libelle ($nombre)" else libelle, color = if (actif) Color.White else ton.fort,
            fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Ligne d'un dossier : un clic la sélectionne, un double-clic ou le menu du clic droit ouvre le dossier. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LigneDossier(d: DossierResume, selectionne: Boolean, onSelectionner: () -> Unit, onOuvrir: () -> Unit) {
    // The menu entry calls the same onOuvrir as the double-click, so both paths select the row and
    // then call ouvrirFiche.
    ContextMenuArea(items = { listOf(ContextMenuItem("Ouvrir dans une nouvelle fenêtre", onOuvrir)) }) {
        // A dossier without a state falls back to the blue tone. Its icon comes from
        // iconeEtat(null) and it has no content description.
        val ton = d.etat?.ton() ?: Pro.bleu
        Row(
            Modifier.fillMaxWidth().background(if (selectionne) Pro.primaireDoux else Color.Transparent)
                .pointerHoverIcon(PointerIcon.Hand).combinedClickable(onDoubleClick = onOuvrir, onClick = onSelectionner)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(iconeEtat(d.etat), d.etat?.libelle, Modifier.size(18.dp), tint = ton.fort)
            // The fixed widths (120, 160, 80 and 40 per light) keep the columns aligned from row
            // to row. The weighted column takes the rest and cuts its text to one line with an
            // ellipsis.
            Column(Modifier.width(120.dp)) {
                Text("DI ${d.numeroDI}", color = Pro.texte, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(d.numeroDossier, color = Pro.discret, fontSize = 11.5.sp)
            }
            Column(Modifier.weight(1f)) {
                Text(d.client, color = Pro.texte, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Blank parts are dropped before joining, so missing fields leave no doubled " · "
                // separators.
                Text(listOf(d.site, d.unite, d.numeroAppareil, d.demandeur).filter { it.isNotBlank() }.joinToString(" · "),
                    color = Pro.discret, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text(d.intervenants.joinToString(", "), Modifier.width(160.dp), color = Pro.texte2, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(isoVersFr(d.date), Modifier.width(80.dp), color = Pro.texte2, fontSize = 12.sp)
            // Each pair returned by voyants() becomes one 40 dp light, in the order given.
            d.voyants().forEach { (libelle, v) -> VoyantDossier(libelle, v) }
        }
    }
}

/** Un voyant d'avancement : pastille colorée et son libellé. */
@Composable
private fun VoyantDossier(libelle: String, v: Voyant) {
    // This when has no else branch. A new Voyant value will not compile until it gets a colour
    // here.
    val couleur = when (v) {
        Voyant.ROUGE -> Pro.rouge.fort
        Voyant.ORANGE -> Pro.ambre.fort
        Voyant.VERT -> Pro.vert.fort
        Voyant.INCONNU -> Pro.grisClair.fort
    }
    Column(Modifier.width(40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(couleur))
        Text(libelle, color = Pro.discret, fontSize = 10.sp, maxLines = 1)
    }
}
