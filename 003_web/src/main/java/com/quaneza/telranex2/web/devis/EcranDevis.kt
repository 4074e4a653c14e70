/*
 * The quote screen, the home screen of the shell: a criteria bar over the view-model's search, a
 * left pane switched between the recent quotes by day and the client ranking, and the grid of the
 * found quotes, filtered by status and client and sorted by date or amount. An open quote shows
 * the devis editor, with the DI tools and « Ouvrir le dossier », which goes to ouvrirFiche.
 */
package com.quaneza.telranex2.web.devis

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FilterAltOff
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.RequestQuote
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.presentation.Chargement
import com.quaneza.telranex2.presentation.DevisListViewModel
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.components.VChamp
import com.quaneza.telranex2.web.dossier.onglets.DevisDialog
import com.quaneza.telranex2.web.theme.Pro

/** Écran « Devis » : critères, devis récents ou classement des clients, grille des devis. */
@Composable
fun EcranDevis(vm: DevisListViewModel, ouvrirFiche: (Long) -> Unit) {
    val st = vm.state.collectAsState()
    val s = st.value
    val c = s.criteres
    var vue by remember { mutableStateOf(VueGauche.JOURS) }
    var tri by remember { mutableStateOf(Tri.DATE) }
    var statuts by remember { mutableStateOf(emptySet<StatutDevis>()) }
    var client by remember { mutableStateOf<String?>(null) }
    var relancesOuvertes by remember { mutableStateOf(false) }
    val aRelancer = remember(s.recents) { relances(s.recents) }
    val snackbar = remember { SnackbarHostState() }
    // Devis ouvert : c'est l'éditeur qui affiche les messages.
    LaunchedEffect(s.message) { if (s.devis == null) s.message?.let { snackbar.showSnackbar(it); vm.effacerMessage() } }

    Box(Modifier.fillMaxSize().background(Pro.fond)) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            // ── Critères ──
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Outlined.RequestQuote, null, Modifier.size(24.dp), tint = Pro.primaire)
                Text("Devis", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Pro.texte)
                Spacer(Modifier.width(8.dp))
                VChamp(c.numeroDevis, { t -> vm.modifierCriteres { it.copy(numeroDevis = t) } }, Modifier.width(140.dp), libelle = "N° devis")
                VChamp(c.numeroOt, { t -> vm.modifierCriteres { it.copy(numeroOt = t) } }, Modifier.width(140.dp), libelle = "N° OT")
                VChamp(c.global, { t -> vm.modifierCriteres { it.copy(global = t) } }, Modifier.weight(1f),
                    libelle = "Société, site, demandeur, dossier, appareil…", remplir = true)
                val effacer = remember(vm) { EffacerCriteresAction(vm) }
                IconButton(onClick = effacer, enabled = !c.vides) {
                    Icon(Icons.Outlined.FilterAltOff, "Effacer les critères", tint = if (c.vides) Pro.discret else Pro.texte2)
                }
                IconButton(onClick = vm::actualiser, enabled = !s.chargementRecents) {
                    if (s.chargementRecents) CircularProgressIndicator(Modifier.size(18.dp), color = Pro.primaire, strokeWidth = 2.dp)
                    else Icon(Icons.Outlined.Refresh, "Actualiser", tint = Pro.texte2)
                }
                VBouton("Relances (${aRelancer.size})", { relancesOuvertes = true }, icone = Icons.Outlined.NotificationsActive,
                    couleur = Pro.ambre.fort)
            }
            s.erreur?.let { Text("Devis indisponibles : $it", Modifier.padding(top = 6.dp), color = Pro.rouge.fort, fontSize = 12.5.sp) }
            Spacer(Modifier.height(10.dp))

            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // ── Volet gauche : par jour ou par client ──
                Column(
                    Modifier.width(380.dp).fillMaxHeight().clip(RoundedCornerShape(12.dp)).background(Pro.surface)
                        .border(1.dp, Pro.bordure, RoundedCornerShape(12.dp)).padding(10.dp),
                ) {
                    Pilules(VueGauche.entries, { it == vue }, { it.libelle }) { vue = it }
                    when (vue) {
                        VueGauche.JOURS -> ColonneDevis(s.recents, vm, st, Modifier.weight(1f))
                        VueGauche.CLIENTS -> ClassementClients(s.resultats, { client = if (client == it.societe) null else it.societe }, Modifier.weight(1f))
                    }
                }
                // ── Grille ──
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Pilules(StatutDevis.entries, { it in statuts }, { it.libelle }) { e -> statuts = if (e in statuts) statuts - e else statuts + e }
                        client?.let { Puce("$it  ✕", Pro.indigo, Modifier.pointerHoverIcon(PointerIcon.Hand).clickable { client = null }) }
                        Spacer(Modifier.weight(1f))
                        Pilules(Tri.entries, { it == tri }, { it.libelle }) { tri = it }
                    }
                    Spacer(Modifier.height(8.dp))
                    if (s.recherche || s.chargementRecents) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Pro.primaire)
                    val grille = remember(s.resultats, statuts, client, tri) { devisGrille(s.resultats, statuts, client, tri) }
                    if (grille.isEmpty() && !s.recherche) Text("Aucun devis.", Modifier.padding(12.dp), color = Pro.discret, fontSize = 13.sp)
                    GrilleDevis(grille, vm, st, Modifier.weight(1f).padding(top = 6.dp))
                }
            }
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    if (relancesOuvertes) FenetreRelances(aRelancer, vm) { relancesOuvertes = false }
    // ── Devis ouvert : l'éditeur, avec les outils du DI et « Ouvrir le dossier » ──
    if (s.devis != null || s.chargementDevis is Chargement.EnCours) {
        DevisDialog(vm = vm, onFermer = vm::fermerDevis, ouvrirFiche = ouvrirFiche)
    }
}

/** Rangée de pilules : [choisie] dit celles qui sont allumées. */
@Composable
private fun <T> Pilules(valeurs: List<T>, choisie: (T) -> Boolean, libelle: (T) -> String, onChoix: (T) -> Unit) {
    Row(
        Modifier.clip(RoundedCornerShape(10.dp)).background(Pro.surface3).padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        valeurs.forEach { v ->
            val actif = choisie(v)
            Text(
                libelle(v),
                Modifier.clip(RoundedCornerShape(8.dp)).background(if (actif) Pro.primaire else Color.Transparent)
                    .pointerHoverIcon(PointerIcon.Hand).clickable { onChoix(v) }.padding(horizontal = 10.dp, vertical = 6.dp),
                color = if (actif) Color.White else Pro.texte2, fontSize = 12.5.sp,
                fontWeight = if (actif) FontWeight.Bold else FontWeight.Medium,
            )
        }
    }
}
