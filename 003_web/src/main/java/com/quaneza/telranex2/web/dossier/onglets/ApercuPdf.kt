/*
 * Shows documents inside the program: a PDF in any PdfFenetre state, its pages drawn by PDFBox off
 * the main thread, and an HD photo. FenetrePdf and FenetrePhotoHd frame them in a dialog; the PDF
 * one prints through Java's print service, whose failures come back through imprimerPdf.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.quaneza.telranex2.presentation.PdfFenetre
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.components.VBoutonIcone
import com.quaneza.telranex2.web.components.decoderPhoto
import com.quaneza.telranex2.web.theme.VColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.pdfbox.Loader
import org.apache.pdfbox.printing.PDFPageable
import org.apache.pdfbox.rendering.PDFRenderer
import java.awt.print.PrinterException
import java.awt.print.PrinterJob
import javax.print.PrintServiceLookup

/** Aperçu d'un PDF selon l'état de sa fenêtre : chargement, pages, absent ou erreur. */
@Composable
fun ApercuPdf(fenetre: PdfFenetre, modifier: Modifier = Modifier, onReessayer: (() -> Unit)? = null) {
    Box(modifier.background(VColors.fond), contentAlignment = Alignment.Center) {
        when (fenetre) {
            PdfFenetre.Chargement -> CircularProgressIndicator(color = VColors.bleu)
            PdfFenetre.Absent -> Text("Aucun PDF pour ce document.", color = VColors.encreDouce)
            is PdfFenetre.Erreur -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Le PDF n'a pas pu être chargé : ${fenetre.message}", color = VColors.rougeVif)
                if (onReessayer != null) {
                    Spacer(Modifier.height(12.dp))
                    VBouton("Réessayer", onReessayer)
                }
            }
            is PdfFenetre.Disponible -> PagesPdf(fenetre.pdf)
        }
    }
}

// Pages rendues une fois par PDF, hors du thread d'affichage ; un PDF illisible le dit.
@Composable
private fun PagesPdf(pdf: ByteArray) {
    val pages by produceState<Result<List<ImageBitmap>>?>(null, pdf) {
        value = withContext(Dispatchers.IO) { runCatching { rendrePagesPdf(pdf) } }
    }
    val r = pages
    when {
        r == null -> CircularProgressIndicator(color = VColors.bleu)
        r.isFailure -> Text("PDF illisible : ${r.exceptionOrNull()?.message}", color = VColors.rougeVif)
        else -> Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            r.getOrThrow().forEachIndexed { i, page ->
                Image(
                    page, "Page ${i + 1}",
                    Modifier.fillMaxWidth().border(1.dp, VColors.bordure),
                    contentScale = ContentScale.FillWidth,
                )
            }
        }
    }
}

/** Rend chaque page du PDF en image (PDFBox). */
internal fun rendrePagesPdf(pdf: ByteArray, dpi: Float = 110f): List<ImageBitmap> =
    Loader.loadPDF(pdf).use { doc ->
        val rendu = PDFRenderer(doc)
        (0 until doc.numberOfPages).map { rendu.renderImageWithDPI(it, dpi).toComposeImageBitmap() }
    }

/** Imprime le PDF sur l'imprimante par défaut du service d'impression Java. */
internal suspend fun imprimerViaServiceJava(pdf: ByteArray, nomFichier: String) = withContext(Dispatchers.IO) {
    val service = PrintServiceLookup.lookupDefaultPrintService()
        ?: throw PrinterException("aucune imprimante disponible")
    Loader.loadPDF(pdf).use { doc ->
        val job = PrinterJob.getPrinterJob()
        job.jobName = nomFichier
        job.printService = service
        job.setPageable(PDFPageable(doc))
        job.print()
    }
}

/**
 * Fenêtre d'aperçu d'un PDF, avec impression quand le PDF est là. [imprimer] reçoit les octets et
 * le nom du fichier ; un échec revient par [onMessage] (« Impression impossible : … »).
 */
@Composable
fun FenetrePdf(
    titre: String,
    fenetre: PdfFenetre,
    nomFichier: String,
    onFermer: () -> Unit,
    onMessage: (String) -> Unit,
    onReessayer: (() -> Unit)? = null,
    imprimer: suspend (ByteArray, String) -> Unit = ::imprimerViaServiceJava,
) {
    val portee = rememberCoroutineScope()
    // Le message d'impression est aussi montré dans la fenêtre, qui couvre celui de l'écran.
    var avis by remember { mutableStateOf<String?>(null) }
    CadreFenetre(titre, onFermer, actions = {
        avis?.let { Text(it, color = VColors.rougeVif, fontSize = 13.sp) }
        if (fenetre is PdfFenetre.Disponible) {
            VBouton("Imprimer", { portee.launch { imprimerPdf(imprimer, fenetre.pdf, nomFichier) { avis = it; onMessage(it) } } },
                icone = Icons.Outlined.Print, couleur = VColors.vert)
        }
    }) {
        ApercuPdf(fenetre, Modifier.fillMaxSize(), onReessayer)
    }
}

/** Photo en pleine taille dans sa fenêtre. */
@Composable
fun FenetrePhotoHd(jpeg: ByteArray, titre: String, onFermer: () -> Unit) {
    val image = remember(jpeg) { decoderPhoto(jpeg, 4000) }
    CadreFenetre(titre, onFermer) {
        Box(Modifier.fillMaxSize().background(VColors.fond), contentAlignment = Alignment.Center) {
            if (image != null) Image(image, titre, Modifier.fillMaxSize().padding(8.dp), contentScale = ContentScale.Fit)
            else Text("Photo illisible.", color = VColors.rougeVif)
        }
    }
}

// Cadre commun des fenêtres de document : titre, actions, fermeture, puis le contenu.
@Composable
internal fun CadreFenetre(
    titre: String,
    onFermer: () -> Unit,
    actions: @Composable () -> Unit = {},
    contenu: @Composable () -> Unit,
) {
    Dialog(onDismissRequest = onFermer, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.fillMaxSize().padding(24.dp).clip(RoundedCornerShape(14.dp))
                .background(VColors.panneau).border(1.dp, VColors.bordure, RoundedCornerShape(14.dp)),
        ) {
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(titre, Modifier.weight(1f), color = VColors.encre, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                actions()
                VBoutonIcone(Icons.Outlined.Close, onFermer, couleur = VColors.encreDouce, description = "Fermer")
            }
            Box(Modifier.weight(1f).fillMaxWidth()) { contenu() }
        }
    }
}
