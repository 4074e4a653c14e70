/*
 * Shows a dossier's photo tab, which picks between a spinner, an error with a retry button, or the
 * loaded view based on the load state. When loaded, three thumbnail grids (sketches,
 * post-intervention, reception) share one rotation map, the caller's set of selected ids and one
 * zoom lambda. Clicking a thumbnail makes it the preview and asks the caller for its
 * high-resolution image through onAfficherPhoto. That image comes back later through photoHd and
 * is used only when its idPhoto matches the previewed file. The two action buttons do nothing yet
 * except send a message through onMessage.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaneza.telranex2.model.Fichier
import com.quaneza.telranex2.model.PrisesDeCotes
import com.quaneza.telranex2.presentation.Chargement
import com.quaneza.telranex2.presentation.PhotoHd
import com.quaneza.telranex2.web.components.VBouton
import com.quaneza.telranex2.web.theme.VColors

/**
 * Prises de cotes / Photos — grille de vignettes par catégorie (croquis, post-intervention, réception),
 * sélection, rotation, aperçu haute résolution.
 * Les boutons (à venir) : transformation en justificatif, impression.
 *
 * Le zoom d'une vignette est délégué à [onAfficherPhoto] ; le résultat arrive ensuite via [photoHd].
 *
 * - [photosActivees] : ids retenus (checkbox OUI) ; [onBasculerPhoto] bascule la sélection d'une photo.
 */
@Composable
fun OngletPrisesDeCotes(
    cotes: PrisesDeCotes,
    chargement: Chargement,
    onRecharger: () -> Unit,
    photosActivees: Set<Long>,
    onBasculerPhoto: (Long, Boolean) -> Unit,
    photoHd: PhotoHd?,
    onAfficherPhoto: (Long) -> Unit,
    onOuvrirPhoto: (ByteArray, Long) -> Unit,
    onMessage: (String) -> Unit,
) {
    // NonCharge and EnCours share the same spinner, so a tab whose loading has not been started
    // looks the same as one that is loading.
    when (chargement) {
        Chargement.NonCharge,
        Chargement.EnCours -> Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(color = VColors.rose)
            Spacer(Modifier.height(12.dp))
            Text("Chargement des photos…", color = VColors.encreDouce)
        }

        is Chargement.Erreur -> Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The retry button only calls onRecharger, so this screen changes only when the caller
            // moves chargement to another state.
            Text("Les photos n'ont pas pu être chargées : ${chargement.message}", color = VColors.rougeVif)
            Spacer(Modifier.height(12.dp))
            VBouton("Réessayer", onRecharger)
        }

        // The preview and rotation state are remembered inside this branch only, so they are
        // forgotten whenever chargement leaves Charge, for example during a reload.
        Chargement.Charge -> {
            // Vignette cliquée : son aperçu en grand s'affiche dans la zone de droite.
            var apercu by remember { mutableStateOf<Fichier?>(null) }
            // The preview is set before the high-resolution request is sent, so it appears at
            // once, with photoHd treated as absent until a result with the same id arrives.
            val zoom: (Fichier) -> Unit = { f ->
                apercu = f
                onAfficherPhoto(f.id)
            }
            // Rotations en cours d'affichage (id → degrés), pour montrer le quart de tour immédiatement.
            val rotations = remember { mutableStateMapOf<Long, Int>() }
            // Grilles de photos (5 colonnes) à gauche · trait · photo zoomée à droite, sous les boutons.
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The grid column has a fixed width of 600 dp and its own scroll state, so
                // scrolling the grids never moves the preview pane.
                Column(
                    Modifier
                        .width(600.dp)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState())
                        .padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // All three grids get 5 columns, the same rotations map, the same selection
                    // set and the same callbacks, so a photo's selection and rotation override are
                    // the same whichever grid it is in.
                    GrillePhotos(cotes.croquis, 5, rotations, photosActivees, onBasculerPhoto, zoom)
                    Text(
                        "Photo(s) post intervention",
                        color = VColors.rose,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 20.dp),
                    )
                    GrillePhotos(cotes.photosPostIntervention, 5, rotations, photosActivees, onBasculerPhoto, zoom)
                    Text(
                        "Photo(s) de réception de chantier",
                        color = VColors.orangeTitre,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 20.dp),
                    )
                    GrillePhotos(cotes.photosReception, 5, rotations, photosActivees, onBasculerPhoto, zoom)
                }
                // A 1 dp box filled with the background colour acts as the vertical divider.
                Box(Modifier.width(1.dp).fillMaxHeight().background(VColors.fond)) // trait vertical
                // weight(1f) gives this pane all the width left after the 600 dp column and the
                // divider.
                Box(
                    Modifier.weight(1f).fillMaxHeight().padding(8.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Barre de boutons en haut (à venir) : transformer · imprimer.
                    VBouton(
                        "Transformer en justif.",
                        onClick = {
                            onMessage(
                                "Transformer en justif. : à venir (${photosActivees.size} photo(s) sur OUI)",
                            )
                        },
                        modifier = Modifier.align(Alignment.TopStart),
                        icon = Icons.AutoMirrored.Outlined.ReceiptLong,
                        VColors.bleu,
                        VColors.bleu,
                    )
                    // Both buttons share the Box's top row, one aligned at TopStart and the other
                    // at TopEnd, and the 48 dp top padding on the preview keeps it below them.
                    VBouton(
                        "Imprimer",
                        onClick = { onMessage("Impression : à venir") },
                        modifier = Modifier.align(Alignment.TopEnd),
                        icon = Icons.Filled.Print,
                        VColors.vert,
                        VColors.vert,
                    )
                    // Aperçu de la vignette cliquée, sous les boutons.
                    apercu?.let { f ->
                        val hd = photoHd?.takeIf { it.idPhoto == f.id }
                        // A local override in rotations takes priority over the file's stored
                        // rotation. For example, with f.rotation = 270 and no override, the
                        // preview uses 270f.
                        val degresEnCours = (rotations[f.id] ?: f.rotation).toFloat()
                        // onPivoter adds a quarter turn to the current value and wraps at 360:
                        // starting from 270, the first tap stores (270 + 90) % 360 = 0 and the
                        // next tap stores 90. Only the local map changes. onOuvrirHd asks for the
                        // HD image again, and onClicHd passes the JPEG bytes and the file id to
                        // the caller.
                        ApercuPhoto(
                            fichier = f,
                            photoHd = hd,
                            rotationDegres = degresEnCours,
                            modifier = Modifier.fillMaxSize().padding(top = 48.dp),
                            onOuvrirHd = { onAfficherPhoto(f.id) },
                            onClicHd = { jpeg -> onOuvrirPhoto(jpeg, f.id) },
                            onPivoter = { rotations[f.id] = ((rotations[f.id] ?: f.rotation) + 90) % 360 },
                        )
                    }
                }
            }
        }
    }
}

/** Limite du zoom cumulé de l'aperçu. */
private const val ZOOM_MAX = 8f
