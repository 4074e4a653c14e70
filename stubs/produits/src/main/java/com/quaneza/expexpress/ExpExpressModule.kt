// Stand-in for the maker's whole shipping module: shipment
// notices to prepare and validate (validation hands the mail to onEnvoyerMail), the local address
// book, and the address book server settings, as plain lists and fields.
package com.quaneza.expexpress

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.expexpress.data.LocalStore
import com.quaneza.expexpress.ui.ApparenceExpExpress
import java.time.LocalDate

@Composable
fun ExpExpressModule(expExpress: AppViewModel, onEnvoyerMail: (MailExpExpress) -> Unit) {
    MaterialTheme(colorScheme = if (ApparenceExpExpress.sombre) darkColorScheme() else lightColorScheme()) {
        Column(
            Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
                .verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(expExpress.ecran.libelle, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
            when (expExpress.ecran) {
                Ecran.ENVOIS -> Envois(expExpress, onEnvoyerMail)
                Ecran.CARNET -> expExpress.carnet.forEach { Ligne("${it.nom} · ${it.email}") }
                Ecran.PARAMETRES -> {
                    Ligne("Serveur du carnet : ${LocalStore.carnetUrl ?: "non configuré"}")
                    Ligne("Clé du carnet : ${if (LocalStore.carnetCle.isNullOrBlank()) "absente" else "renseignée"}")
                }
            }
        }
    }
}

@Composable
private fun Envois(vm: AppViewModel, onEnvoyerMail: (MailExpExpress) -> Unit) {
    var nom by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var recepisse by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(nom, { nom = it }, label = { Text("Destinataire") }, singleLine = true)
        OutlinedTextField(email, { email = it }, label = { Text("Mail") }, singleLine = true)
        OutlinedTextField(recepisse, { recepisse = it }, label = { Text("N° de récépissé") }, singleLine = true)
        Button(enabled = email.isNotBlank() && recepisse.isNotBlank(), onClick = {
            vm.preparerAvis(Contact(nom.trim(), email.trim()), recepisse.trim(), LocalDate.now().toString())
            nom = ""; email = ""; recepisse = ""
        }) { Text("Préparer l'avis") }
    }
    Text("Avis à valider (${vm.nombreAValider})", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
    vm.mailsAValider.toList().forEach { m ->
        Ligne("${m.destinataires.joinToString(", ")} · ${m.objet}") {
            TextButton(onClick = { onEnvoyerMail(m); vm.mailsAValider.remove(m) }) { Text("Valider et envoyer") }
            TextButton(onClick = { vm.mailsAValider.remove(m) }) { Text("Écarter") }
        }
    }
}

@Composable
private fun Ligne(texte: String, actions: @Composable () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(texte, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        actions()
    }
}
