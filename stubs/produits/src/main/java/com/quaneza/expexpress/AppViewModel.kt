// Stand-in for the maker's shipping module state: the current
// screen, the screens list, and the shipment notice mails waiting to be validated.
package com.quaneza.expexpress

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.ViewModel

/** Écrans du module d'expédition. */
enum class Ecran(val libelle: String) {
    ENVOIS("Envois"),
    CARNET("Carnet"),
    PARAMETRES("Paramètres"),
}

/** Écrans des expéditions (sans les paramètres). */
val ECRANS_EXPEDITIONS: List<Ecran> = listOf(Ecran.ENVOIS, Ecran.CARNET)

val Ecran.icone: ImageVector
    get() = when (this) {
        Ecran.ENVOIS -> Icons.Filled.LocalShipping
        Ecran.CARNET -> Icons.Filled.Contacts
        Ecran.PARAMETRES -> Icons.Filled.Settings
    }

/** Mail d'avis d'expédition. */
data class MailExpExpress(
    val destinataires: List<String>,
    val objet: String,
    val corps: String,
)

/** Contact du carnet d'adresses. */
data class Contact(val nom: String, val email: String)

class AppViewModel : ViewModel() {
    /** Écran affiché. */
    var ecran by mutableStateOf(Ecran.ENVOIS)

    /** Avis d'expédition préparés, à valider avant envoi. */
    val mailsAValider = mutableStateListOf<MailExpExpress>()

    /** Carnet d'adresses local. */
    val carnet = mutableStateListOf<Contact>()

    fun changerEcran(e: Ecran) {
        ecran = e
    }

    /** Prépare l'avis d'expédition du récépissé [recepisse] pour [contact]. */
    fun preparerAvis(contact: Contact, recepisse: String, dateDepart: String) {
        if (carnet.none { it.email.equals(contact.email, ignoreCase = true) }) carnet += contact
        mailsAValider += MailExpExpress(
            listOf(contact.email),
            "Avis d'expédition – récépissé $recepisse",
            "Bonjour ${contact.nom},\n\nVotre envoi (récépissé $recepisse) est parti le $dateDepart.\n\nCordialement,",
        )
    }
}

/** Nombre de mails à valider. */
val AppViewModel.nombreAValider: Int get() = mailsAValider.size
