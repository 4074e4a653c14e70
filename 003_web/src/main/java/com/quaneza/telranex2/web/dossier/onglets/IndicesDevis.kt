/*
 * Composables for the history of a quote's indices. rememberGestionIndices keeps one
 * GestionIndices holder for the composition. It calls demarrer with each new quote number and
 * calls fusionner with the server's indices string. FenetreIndices reads that holder's
 * historique.versions, lists past versions beside the current quote, and previews the chosen one.
 * It hands the chosen version to the caller through onRevenir. ConfirmationNouvelIndice and
 * ConfirmationDevis are plain dialogs whose buttons only forward to the caller's callbacks.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.model.VersionIndice
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.components.dateHeureLocale
import com.quaneza.telranex2.web.components.formatMonetaire
import com.quaneza.telranex2.web.theme.Pro

/**
 * Indices d’un devis : un numéro qui monte. Au passage à l’indice suivant, le devis tel qu’il est maintenant
 * est gardé dans l’historique sous l’indice en cours, puis il continue sous le numéro suivant.
 */

/**
 * État + actions de l’historique des indices pour un devis. Démarre à chaque changement de numéro de devis et
 * fusionne les indices reçus du serveur.
 */
@Composable
fun rememberGestionIndices(devis: Devis, utilisateur: String, indicesServeur: String?): GestionIndices {
    // remember has no keys, so the holder is built once with the first utilisateur value. A later
    // change of utilisateur does not reach the constructor.
    val g = remember { GestionIndices(utilisateur) }
    // This effect is keyed only on devis.numero. It reruns demarrer when the quote number changes,
    // but not when other fields of devis change.
    LaunchedEffect(devis.numero) { g.demarrer(devis.numero) }
    // This effect is keyed on the server string and on the number held by g.historique. fusionner
    // runs again when either one changes, including a change to or from null. A null
    // indicesServeur is passed through unchanged.
    LaunchedEffect(indicesServeur, g.historique?.numero) { g.fusionner(indicesServeur) }
    return g
}

/** Confirmation du passage à l’indice suivant. Le devis en cours quitte l’indice [actuel] et passe à [suivant]. */
@Composable
fun ConfirmationNouvelIndice(actuel: Int, suivant: Int, onValider: () -> Unit, onFermer: () -> Unit) {
    // The texts use actuel and suivant exactly as given. Nothing here checks that suivant follows
    // actuel.
    ConfirmationDevis(
        titre = "Passer à l'indice $suivant ?",
        texte = "Le devis tel qu'il est maintenant est gardé dans l'historique sous l'indice $actuel, puis il passe à l'indice $suivant et il est enregistré.",
        bouton = "Passer à l'indice $suivant",
        icone = Icons.Outlined.AddCircleOutline,
        onValider = onValider,
        onFermer = onFermer
    )
}

/** Confirmation générique pour un geste sur un devis. */
@Composable
fun ConfirmationDevis(
    titre: String,
    texte: String,
    bouton: String,
    icone: ImageVector,
    onValider: () -> Unit,
    onFermer: () -> Unit,
    /** Quand il est donné, un bouton « Ne pas enregistrer » l'appelle. */
    onSansEnregistrer: (() -> Unit)? = null,
) {
    // Dismissing the dialog from outside calls onFermer, the same callback as the Annuler button.
    Dialog(onDismissRequest = onFermer) {
        val forme = RoundedCornerShape(16.dp)
        // clip comes before background, so the 16dp rounded shape also cuts the fill. The border
        // reuses the same shape, and the width is capped at 480dp (580dp with a third button).
        Column(
            Modifier.widthIn(max = if (onSansEnregistrer == null) 480.dp else 580.dp).clip(forme).background(Pro.surface)
                .border(1.dp, Pro.bordureForte, forme).padding(22.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(38.dp).clip(RoundedCornerShape(11.dp)).background(Pro.indigo.doux),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(icone, null, Modifier.size(20.dp), tint = Pro.indigo.fort)
                }
                Spacer(Modifier.width(12.dp))
                Text(
                    titre, color = Pro.texte, fontSize = 17.sp, fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.height(12.dp))
            Text(
                texte, color = Pro.texte2, fontSize = 13.5.sp, lineHeight = 19.sp
            )
            Spacer(Modifier.height(18.dp))
            // spacedBy with Alignment.End packs both buttons to the right with an 8dp gap. Annuler
            // comes first and the filled confirm button comes last.
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)
            ) {
                VBouton("Annuler", onFermer, couleur = Pro.gris.fort)
                onSansEnregistrer?.let { VBouton("Ne pas enregistrer", it, couleur = Pro.rouge.fort) }
                VBouton(bouton, onValider, icone = icone, couleur = Pro.primaire, plein = true)
            }
        }
    }
}

/**
 * Fenêtre de l’historique : la liste des indices à gauche, l’aperçu de l’indice choisi à droite, avec un bouton
 * pour revenir à cet indice.
 */
@Composable
fun FenetreIndices(g: GestionIndices, actuel: Devis, onRevenir: (VersionIndice) -> Unit, onFermer: () -> Unit) {
    // Any version whose indice equals the current quote's indice is removed, and the rest are
    // sorted newest first. For example, stored indices 1, 2, 3 with a current indice of 3 give 2,
    // 1. A null historique gives an empty list.
    val versions = (g.historique?.versions ?: emptyList())
        .filter { it.indice != actuel.indice }.sortedByDescending { it.indice }
    // The selection starts at the highest listed indice. remember has no key, so it is not reset
    // when versions change afterwards. If the list was empty on first composition, choisi stays
    // null until a row is clicked.
    var choisi by remember { mutableStateOf(versions.firstOrNull()?.indice) }
    // usePlatformDefaultWidth = false lets fillMaxWidth(0.78f), capped at 1300dp, size against the
    // window instead of the default dialog width.
    Dialog(onDismissRequest = onFermer, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val forme = RoundedCornerShape(18.dp)
        Column(
            Modifier.widthIn(max = 1300.dp / 0.78f).fillMaxWidth(0.78f).fillMaxHeight(0.82f)
                .clip(forme).background(Pro.surface).border(1.dp, Pro.bordureForte, forme)
        ) {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, top = 14.dp, end = 10.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier.size(38.dp).clip(RoundedCornerShape(11.dp)).background(Pro.violet.doux),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Outlined.History, null, Modifier.size(20.dp), tint = Pro.violet.fort)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        "Indices du devis ${actuel.numero}", color = Pro.texte, fontSize = 17.sp, fontWeight = FontWeight.Bold
                    )
                    Text(
                        "Chaque indice quitté est gardé tel quel. Revenir à un indice garde d'abord l'indice en cours (${actuel.indice}).",
                        color = Pro.discret, fontSize = 12.sp
                    )
                }
                IconButton(onClick = onFermer) { Icon(Icons.Filled.Close, "Fermer", tint = Pro.texte2) }
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(Pro.bordure))
            Row(Modifier.fillMaxSize(), Arrangement.Start, Alignment.Top) {
                LazyColumn(
                    Modifier.width(340.dp).fillMaxHeight().background(Pro.surface2).padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    item {
                        // The current row gets enCours = true and choisi = false, so it is never
                        // highlighted and never clickable. Its onClick is an empty lambda.
                        LigneIndice(actuel.indice, "En cours", null, actuel, enCours = true, choisi = false, onClick = {})
                    }
                    // Rows are keyed by indice, so each indice must appear only once in versions.
                    // Clicking a row only updates choisi.
                    items(versions, key = { it.indice }) { v ->
                        LigneIndice(v.indice, dateHeureLocale(v.horodatage), v.utilisateur, v.devis, enCours = false,
                            choisi = choisi == v.indice, onClick = { choisi = v.indice })
                    }
                }
                Box(Modifier.width(1.dp).fillMaxHeight().background(Pro.bordure))
                // Lookup is null when nothing is chosen or when the chosen indice is no longer in
                // versions. In both cases the placeholder text is shown.
                val v = versions.firstOrNull { it.indice == choisi }
                if (v == null) {
                    Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                        Text(
                            "Aucun autre indice : « Nouvel indice » garde l'indice ${actuel.indice} ici avant de passer au suivant.",
                            color = Pro.discret, fontSize = 14.sp
                        )
                    }
                } else ApercuDevis(
                    titre = "Indice ${v.indice}", d = v.devis, actuel = actuel,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    bouton = "Revenir à l'indice ${v.indice}", afficherBouton = true, onAction = { onRevenir(v) },
                    sousTitre = "Gardé le ${dateHeureLocale(v.horodatage)}" + (v.utilisateur.takeIf { it.isNotBlank() }?.let { " par $it" } ?: "")
                )
            }
        }
    }
}

/**
 * Draws one list row: an indice badge, a title, a "when · who" line and the quote's totalRemise as
 * money. Only past rows react to clicks. For example, choisi = true with enCours = false gives the
 * primaireDoux fill and a 2dp primaire border.
 */
@Composable
internal fun LigneIndice(
    indice: Int, quand: String, qui: String?, d: Devis, enCours: Boolean, choisi: Boolean, onClick: () -> Unit
) {
    val forme = RoundedCornerShape(10.dp)
    // choisi is tested before enCours. Since the current row always passes choisi = false, the
    // green fill appears only on the current row.
    val fond = when { choisi -> Pro.primaireDoux; enCours -> Pro.vert.doux; else -> Pro.surface }
    val bordure = when { choisi -> Pro.primaire; enCours -> Pro.vert.bordure; else -> Pro.bordure }
    // ton picks the colour family of the badge: green for the current indice, violet for stored
    // ones.
    val ton = if (enCours) Pro.vert else Pro.violet
    Row(
        Modifier.fillMaxWidth().clip(forme).background(fond)
            .border(if (choisi) 2.dp else 1.dp, bordure, forme)
            .then(if (enCours) Modifier else Modifier.pointerHoverIcon(PointerIcon.Hand).clickable(onClick = onClick))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(ton.fort),
            contentAlignment = Alignment.Center
        ) {
            Text(indice.toString(), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                if (enCours) "Indice $indice · en cours" else "Indice $indice",
                color = Pro.texte, fontSize = 14.sp, fontWeight = FontWeight.Bold
            )
            Text(
                "$quand" + (qui?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""),
                color = Pro.discret, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        // The amount is d.totalRemise of the quote given to this row: the stored quote for a past
        // row, the current quote for the current row.
        Text(formatMonetaire(d.totalRemise), color = Pro.texte, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
