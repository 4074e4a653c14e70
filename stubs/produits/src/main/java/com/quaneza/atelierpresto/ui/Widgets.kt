// Stand-in for the maker's small widgets: the API loading
// spinner, the delete confirmation, the address-chips field, and the plain list building blocks
// that the stand-in screens of this package share.
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.data.CcpuApi

/** Spinner global, visible tant qu'un appel au serveur de stock est en cours. */
@Composable
fun ApiLoadingWheel(modifier: Modifier) {
    if (CcpuApi.appelsEnCours > 0) {
        Box(modifier.background(Color.Black.copy(alpha = .08f)), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    }
}

/** Confirmation avant de supprimer [nom]. */
@Composable
fun ConfirmDeleteDialog(nom: String, onDelete: () -> Unit, onCancel: () -> Unit) {
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Supprimer ?") },
        text = { Text("Supprimer « $nom » ?") },
        confirmButton = { TextButton(onClick = onDelete) { Text("Supprimer", color = MaterialTheme.colorScheme.error) } },
        dismissButton = { TextButton(onClick = onCancel) { Text("Annuler") } },
    )
}

/**
 * Champ d'adresses : une puce par adresse (× pour la retirer), et une saisie qui devient une puce
 * sur Entrée, virgule, point-virgule ou espace ; Retour arrière dans une saisie vide retire la
 * dernière puce.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChampAdresses(
    libelle: String,
    adresses: List<String>,
    onChange: (List<String>) -> Unit,
    saisie: String,
    onSaisie: (String) -> Unit,
    modifier: Modifier,
    placeholder: String,
) {
    fun valider(texte: String) {
        val nouvelles = texte.split(',', ';', ' ', '\n').map { it.trim() }.filter { it.isNotEmpty() && it !in adresses }
        if (nouvelles.isNotEmpty()) onChange(adresses + nouvelles)
        onSaisie("")
    }
    Column(modifier) {
        Text(libelle, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        FlowRow(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant).padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            adresses.forEach { a ->
                InputChip(
                    selected = false, onClick = {}, label = { Text(a, fontSize = 13.sp) },
                    trailingIcon = {
                        Icon(Icons.Filled.Close, "Retirer $a", Modifier.size(16.dp).clickable { onChange(adresses - a) })
                    },
                )
            }
            Box(Modifier.widthIn(min = 160.dp).padding(vertical = 8.dp)) {
                if (saisie.isEmpty()) Text(placeholder, fontSize = 14.sp, color = MaterialTheme.colorScheme.outline)
                BasicTextField(
                    saisie,
                    { t -> if (t.lastOrNull()?.let { it in ",; \n" } == true) valider(t) else onSaisie(t) },
                    Modifier.widthIn(min = 160.dp).onPreviewKeyEvent { e ->
                        if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        when {
                            e.key == Key.Enter && saisie.isNotBlank() -> { valider(saisie); true }
                            e.key == Key.Backspace && saisie.isEmpty() && adresses.isNotEmpty() -> {
                                onChange(adresses.dropLast(1)); true
                            }
                            else -> false
                        }
                    },
                    singleLine = true,
                    textStyle = TextStyle(fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface),
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                )
            }
        }
    }
}

// ---------- Briques des écrans de remplacement de ce paquet ----------

/** Écran simple : titre puis contenu défilant. */
@Composable
internal fun EcranSimple(titre: String, contenu: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().background(canvas).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(titre, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
        contenu()
    }
}

/** Rangée de puces à choix. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun <T> Puces(valeurs: List<T>, libelle: (T) -> String, choisie: (T) -> Boolean, onClick: (T) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        valeurs.forEach { v -> FilterChip(choisie(v), { onClick(v) }, label = { Text(libelle(v)) }) }
    }
}

/** Ligne d'une liste, avec ses boutons d'action. */
@Composable
internal fun Ligne(texte: String, choisie: Boolean = false, onClick: (() -> Unit)? = null, actions: @Composable RowScope.() -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
            .background(if (choisie) MaterialTheme.colorScheme.primaryContainer else surfaceCard)
            .let { m -> onClick?.let { m.clickable(onClick = it) } ?: m }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(texte, Modifier.weight(1f), fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface)
        actions()
    }
}

/** Chargement, erreur (avec « Réessayer ») ou liste vide. */
@Composable
internal fun EtatListe(chargement: Boolean, erreur: String?, vide: Boolean, onRecharger: () -> Unit) {
    when {
        chargement -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp); Text("Chargement…")
        }
        erreur != null -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(erreur, color = MaterialTheme.colorScheme.error)
            OutlinedButton(onClick = onRecharger) { Text("Réessayer") }
        }
        vide -> Text("Aucun élément.", color = MaterialTheme.colorScheme.outline)
    }
}
