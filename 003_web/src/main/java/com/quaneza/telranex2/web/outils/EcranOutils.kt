/*
 * The ThOR tools screen. Without a session it shows the ThOR login form; signed in, the user with
 * logout, the status chips with the server's counts, the local search and the tool list, and the
 * sheet of the opened tool with its controls (and their files) and its loans. A file opens in the
 * program when it is a picture or a PDF; any other file is saved in the user's downloads (or the
 * temporary folder) and handed to the system.
 */
package com.quaneza.telranex2.web.outils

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Handyman
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.data.api.CompteursThor
import com.quaneza.telranex2.data.api.ControleThor
import com.quaneza.telranex2.data.api.FichierThor
import com.quaneza.telranex2.data.api.OutilThor
import com.quaneza.telranex2.data.api.StatutThor
import com.quaneza.telranex2.data.api.ThorApi
import com.quaneza.telranex2.presentation.FicheOutilState
import com.quaneza.telranex2.presentation.OutilsViewModel
import com.quaneza.telranex2.presentation.PdfFenetre
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.components.VChamp
import com.quaneza.telranex2.web.components.isoVersFr
import com.quaneza.telranex2.web.dossier.onglets.FenetrePdf
import com.quaneza.telranex2.web.dossier.onglets.FenetrePhotoHd
import com.quaneza.telranex2.web.theme.Pro
import java.awt.Desktop
import java.io.File
import kotlinx.coroutines.launch

/** Libellés des statuts ThOR. */
private val LIBELLES_STATUTS = mapOf(
    StatutThor.TOUS to "Tous", StatutThor.ACTIF to "Actifs", StatutThor.FNC to "FNC", StatutThor.REBUS to "Rebut",
    StatutThor.INTERDIT to "Interdits", StatutThor.HORS_SERVICE to "Hors service",
)

/** Compteur du serveur pour un statut. */
private fun CompteursThor.de(s: StatutThor): Int = when (s) {
    // This when lists every StatutThor entry without an else, so a new status must be mapped here.
    // It must also be added to LIBELLES_STATUTS, whose getValue lookup for chip labels throws on a
    // missing key.
    StatutThor.TOUS -> tous
    StatutThor.ACTIF -> actif
    StatutThor.FNC -> fnc
    StatutThor.REBUS -> rebus
    StatutThor.INTERDIT -> interdit
    StatutThor.HORS_SERVICE -> horsService
}

/** Écran « Outils » (ThOR). */
@Composable
fun EcranOutils(vm: OutilsViewModel) {
    val st by vm.state.collectAsState()
    // The elvis returns the result of ConnexionThor, so the rest composes only once a session
    // exists. The apercu and avis states below are created only in that signed-in branch.
    val session = st.session ?: return ConnexionThor(st.connexionEnCours, st.erreurConnexion, vm::connecter)
    // Fichier affiché dans le programme (octets, nom, type) et dernier avis sur un fichier.
    var apercu by remember { mutableStateOf<Triple<ByteArray, String, String>?>(null) }
    // Holds the latest message about a file: the saved path or the failure text. It stays until
    // another file replaces it.
    var avis by remember { mutableStateOf<String?>(null) }
    // The MIME type decides the path. Images and application/pdf go to apercu and open in the
    // program. Anything else is written by enregistrerEtOuvrir, and runCatching.fold turns success
    // or any thrown exception into the avis text. For example, "rapport.txt" as "text/plain" gives
    // "Fichier enregistré : <dossier>/rapport.txt".
    val ouvrirFichier: (ByteArray, String, String) -> Unit = { octets, nom, type ->
        if (type.startsWith("image/") || type == "application/pdf") apercu = Triple(octets, nom, type)
        else avis = runCatching { enregistrerEtOuvrir(octets, nom) }
            .fold({ "Fichier enregistré : ${it.path}" }, { "Ouverture impossible : ${it.message}" })
    }

    Column(Modifier.fillMaxSize().background(Pro.fond).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Handyman, null, Modifier.size(24.dp), tint = Pro.primaire)
            Spacer(Modifier.width(10.dp))
            // The weighted title pushes the user name and the logout button to the right edge.
            Text("Outillage ThOR", Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Pro.texte)
            Text(session.nom, color = Pro.texte2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            IconButton(onClick = vm::deconnecter) { Icon(Icons.Outlined.Logout, "Se déconnecter", tint = Pro.texte2) }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            StatutThor.entries.forEach { s ->
                val actif = s == st.statut
                // compteurs is null until the server answers. Until then the chips show bare
                // labels, and afterwards "Actifs (n)" and so on.
                val n = st.compteurs?.de(s)
                Text(
                    LIBELLES_STATUTS.getValue(s) + (n?.let { " ($it)" } ?: ""),
                    Modifier.clip(RoundedCornerShape(50)).background(if (actif) Pro.primaire else Pro.surface3)
                        .pointerHoverIcon(PointerIcon.Hand).clickable { vm.choisirStatut(s) }.padding(horizontal = 12.dp, vertical = 6.dp),
                    color = if (actif) Color.White else Pro.texte2, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            // The weighted spacer pushes the search field and the refresh button to the right.
            Spacer(Modifier.weight(1f))
            Icon(Icons.Outlined.Search, null, Modifier.size(18.dp), tint = Pro.discret)
            // Each edit goes to vm::rechercher. The list shown comes from st.visibles, not from
            // this field.
            VChamp(st.recherche, vm::rechercher, Modifier.width(260.dp))
            // Refresh is disabled while a load is running, and a small spinner replaces its icon.
            IconButton(onClick = vm::charger, enabled = !st.chargement) {
                if (st.chargement) CircularProgressIndicator(Modifier.size(18.dp), color = Pro.primaire, strokeWidth = 2.dp)
                else Icon(Icons.Outlined.Refresh, "Actualiser", tint = Pro.texte2)
            }
        }
        st.erreur?.let { Text("ThOR indisponible : $it", Modifier.padding(top = 6.dp), color = Pro.rouge.fort, fontSize = 12.5.sp) }
        avis?.let { Text(it, Modifier.padding(top = 6.dp), color = Pro.texte2, fontSize = 12.5.sp) }
        Spacer(Modifier.height(8.dp))
        // This row takes the remaining height. The list shares the width with the sheet, which is
        // fixed at 480 dp when a tool is open.
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // st.visibles is read once, so the item count, the key, the content type and each item
            // lambda all index this same list.
            val liste = st.visibles
            LazyColumn(
                Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(12.dp)).background(Pro.surface)
                    .border(1.dp, Pro.bordure, RoundedCornerShape(12.dp)),
            ) {
                // Items are addressed by index. The key and content type are built over liste, and
                // the key lambda casts each entry to OutilThor to read its id. The index i handed
                // to ListeOutilsItem refers to that same liste.
                items(liste.size, key = ListeOutilsKey({ (it as OutilThor).id }, liste),
                    contentType = ListeOutilsContentType(ListeOutilsSansTypeContenu, liste)) { i ->
                    ListeOutilsItem(liste, st.ouvert == null, st.ouvert, vm, i)
                }
            }
            // The sheet appears only while a tool is open. The list items are told separately
            // whether one is open.
            st.ouvert?.let { FicheOutil(it, vm, ouvrirFichier, Modifier.width(480.dp).fillMaxHeight()) }
        }
    }

    // The preview is composed after the Column, as its own window rather than inside the layout. A
    // PDF goes to FenetrePdf, with its messages routed into avis. Any other type goes to the photo
    // window. Closing either window clears apercu.
    apercu?.let { (octets, nom, type) ->
        if (type == "application/pdf") {
            FenetrePdf(nom, PdfFenetre.Disponible(octets), nom, onFermer = { apercu = null }, onMessage = { avis = it })
        } else FenetrePhotoHd(octets, nom) { apercu = null }
    }
}

/** Formulaire de connexion à ThOR ; le refus du serveur s'affiche dessous. */
@Composable
private fun ConnexionThor(enCours: Boolean, erreur: String?, connecter: (String, String) -> Unit) {
    // The identifier and password live only in this form's remembered state and are passed to
    // connecter on click.
    var login by remember { mutableStateOf("") }
    var motDePasse by remember { mutableStateOf("") }
    Box(Modifier.fillMaxSize().background(Pro.fond), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(380.dp).clip(RoundedCornerShape(14.dp)).background(Pro.surface)
                .border(1.dp, Pro.bordure, RoundedCornerShape(14.dp)).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Connexion à ThOR", color = Pro.texte, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            OutlinedTextField(login, { login = it }, Modifier.fillMaxWidth(), label = { Text("Identifiant") }, singleLine = true)
            OutlinedTextField(motDePasse, { motDePasse = it }, Modifier.fillMaxWidth(), label = { Text("Mot de passe") },
                singleLine = true, visualTransformation = PasswordVisualTransformation())
            erreur?.let { Text(it, color = Pro.rouge.fort, fontSize = 12.5.sp) }
            // The button is disabled while a connection is in progress, which blocks a second
            // submit. Its label changes to show the wait.
            VBouton(if (enCours) "Connexion…" else "Se connecter", { connecter(login, motDePasse) }, actif = !enCours, plein = true)
        }
    }
}

/** Fiche de l'outil ouvert : identité, lien ThOR, contrôles et prêts. */
@Composable
private fun FicheOutil(f: FicheOutilState, vm: OutilsViewModel, ouvrirFichier: (ByteArray, String, String) -> Unit, modifier: Modifier) {
    val liens = LocalUriHandler.current
    // verticalScroll comes after the clip, background and border, so the frame stays fixed while
    // the content scrolls. The padding is applied inside the scrolled area.
    Column(
        modifier.clip(RoundedCornerShape(12.dp)).background(Pro.surface).border(1.dp, Pro.bordure, RoundedCornerShape(12.dp))
            .verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(f.resume.identification, color = Pro.texte, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                f.resume.nom?.let { Text(it, color = Pro.texte2, fontSize = 13.sp) }
            }
            IconButton(onClick = { liens.openUri(ThorApi.lienFiche(f.id)) }) { Icon(Icons.Outlined.OpenInNew, "Ouvrir dans ThOR", tint = Pro.primaire) }
            IconButton(onClick = vm::fermer) { Icon(Icons.Outlined.Close, "Fermer la fiche", tint = Pro.texte2) }
        }
        // The header from resume stays visible while the detailed sheet loads under this progress
        // bar.
        if (f.chargement) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Pro.primaire)
        f.erreur?.let { Text(it, color = Pro.rouge.fort, fontSize = 12.5.sp) }
        // Dates pass through isoVersFr only when present, and null or blank values are skipped, so
        // only filled fields get a row. The "Interdit depuis" row adds the reason in parentheses
        // when there is one, e.g. "<date> (<motif>)".
        f.fiche?.let { o ->
            listOf(
                "Fabricant" to o.fabricant, "N° de série" to o.numeroSerie, "Type" to o.type, "Spécifications" to o.specifications,
                "Localisation" to o.localisation, "Propriétaire" to o.proprietaire, "Imputation" to o.imputation,
                "Périodicité" to o.periodicite, "Fabrication" to o.dateFabrication?.let(::isoVersFr),
                "Mise en service" to o.dateMiseService?.let(::isoVersFr), "Prochain contrôle" to o.dateProchainControle?.let(::isoVersFr),
                "Rebut prévu" to o.dateRebusPrevue?.let(::isoVersFr), "Rebut" to o.dateRebus?.let(::isoVersFr),
                "Interdit depuis" to o.interditDepuis?.let { isoVersFr(it) + (o.interditMotif?.let { m -> " ($m)" } ?: "") },
                "Hors service depuis" to o.horsServiceDepuis?.let(::isoVersFr), "Annotations" to o.annotations,
            ).forEach { (libelle, valeur) ->
                if (!valeur.isNullOrBlank()) Row {
                    Text(libelle, Modifier.width(140.dp), color = Pro.discret, fontSize = 12.5.sp)
                    Text(valeur, color = Pro.texte, fontSize = 12.5.sp)
                }
            }
        }
        Text("Contrôles (${f.controles.size})", Modifier.padding(top = 8.dp), color = Pro.texte, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        f.controles.forEach { ControleOutil(it, vm, ouvrirFichier) }
        Text("Prêts (${f.prets.size})", Modifier.padding(top = 8.dp), color = Pro.texte, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        f.prets.forEach { p ->
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Pro.surface2).padding(8.dp)) {
                // listOfNotNull drops a missing borrower or destination. The line reads "A → B",
                // or just the one that is known.
                Text(listOfNotNull(p.emprunteur, p.destination).joinToString(" → "), color = Pro.texte, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                // A returned loan shows "rendu le". Otherwise it shows the planned return and is
                // coloured amber. Missing dates become empty text.
                Text("Sortie le ${p.dateSortie?.let(::isoVersFr).orEmpty()} · " +
                    (p.dateRetour?.let { "rendu le ${isoVersFr(it)}" } ?: "retour prévu le ${p.dateRetourPrevue?.let(::isoVersFr).orEmpty()}"),
                    color = if (p.dateRetour == null) Pro.ambre.fort else Pro.discret, fontSize = 12.sp)
                p.remarques?.let { Text(it, color = Pro.discret, fontSize = 12.sp) }
            }
        }
    }
}

/** Un contrôle et ses fichiers joints ; un clic sur un fichier l'ouvre. */
@Composable
private fun ControleOutil(c: ControleThor, vm: OutilsViewModel, ouvrirFichier: (ByteArray, String, String) -> Unit) {
    // Both states are keyed on c, so a different control starts with no message and no files.
    // pieces stays null until loaded, so neither the empty notice nor the file list shows before
    // then.
    val message = remember(c) { mutableStateOf<String?>(null) }
    val pieces = remember(c) { mutableStateOf<List<FichierThor>?>(null) }
    // Coroutines launched from this scope are cancelled when this control leaves the composition.
    // Each click on a file launches ouvrirPiece in it.
    val portee = rememberCoroutineScope()
    // The loading restarts whenever c changes. It writes its result and any message into the two
    // states above.
    LaunchedEffect(c) { chargerPiecesJointes(message, vm, c, pieces) }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Pro.surface2).padding(8.dp)) {
        Text("Contrôle du ${c.dateControle?.let(::isoVersFr) ?: "(date inconnue)"}", color = Pro.texte, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
        // The empty notice shows only once loading has produced an empty list.
        pieces.value?.let { liste -> if (liste.isEmpty()) Text("Aucun fichier joint.", color = Pro.discret, fontSize = 12.sp) }
        pieces.value?.forEach { p ->
            Row(
                Modifier.pointerHoverIcon(PointerIcon.Hand).clickable { portee.launch { ouvrirPiece(message, vm, p, ouvrirFichier) } }
                    .padding(vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.AttachFile, null, Modifier.size(15.dp), tint = Pro.primaire)
                Spacer(Modifier.width(4.dp))
                Text(p.nom, color = Pro.primaire, fontSize = 12.5.sp)
            }
        }
        message.value?.let { Text(it, color = Pro.discret, fontSize = 12.sp) }
    }
}

/** Enregistre le fichier dans les téléchargements (à défaut, le dossier temporaire) et le confie au système. */
private fun enregistrerEtOuvrir(octets: ByteArray, nom: String): File {
    val maison = File(System.getProperty("user.home"))
    // The French downloads folder is tried first, then the English one. If neither exists as a
    // directory, the system temporary folder is used.
    val dossier = listOf(File(maison, "Téléchargements"), File(maison, "Downloads")).firstOrNull { it.isDirectory }
        ?: File(System.getProperty("java.io.tmpdir"))
    // File(nom).name keeps only the last path component of the name, so the file is written
    // directly inside dossier.
    val base = File(nom).name
    // This is everything before the last dot, or the whole name when there is no dot.
    val racine = base.substringBeforeLast('.')
    var fichier = File(dossier, base)
    var n = 1
    // On a name clash, " (n)" is inserted before the extension, counting up. "plan.pdf" becomes
    // "plan (1).pdf", then "plan (2).pdf". Without a dot, removePrefix leaves nothing, so "notes"
    // becomes "notes (1)".
    while (fichier.exists()) fichier = File(dossier, racine + " (${n++})" + base.removePrefix(racine))
    // Any write failure throws out of this function, and the caller's runCatching turns it into
    // the message shown.
    fichier.writeBytes(octets)
    // The file is handed to the system only when the Desktop OPEN action is supported. Otherwise
    // it is just saved and its path returned.
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) Desktop.getDesktop().open(fichier)
    return fichier
}
