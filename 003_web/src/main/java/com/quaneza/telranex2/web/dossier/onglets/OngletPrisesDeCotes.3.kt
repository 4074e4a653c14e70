/*
 * Draws one photo card for the prises de cotes tab: a fixed-width framed column holding an image
 * area above an activation switch. Whether a photo is present decides every branch: the border and
 * tint colours, whether the image area responds to clicks, what is drawn inside it, and whether
 * the switch is enabled. The caller holds the activation state and the rotation, and the card only
 * reports zoom clicks and switch changes through its callbacks.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.Fichier
import com.quaneza.telranex2.web.components.VInterrupteur
import com.quaneza.telranex2.web.components.rememberImageBase64
import com.quaneza.telranex2.web.theme.VColors

// Vignette of the onglet: a framed card that shows the photo thumbnail, or a placeholder,
// with a zoom tap area and an activation switch.
@Composable
private fun Vignette(
    photo: Fichier?,
    rotation: Int,
    onZoom: () -> Unit,
    activee: Boolean,
    onActivee: (Boolean) -> Unit,
) {
    // The same shape serves for clipping and for the border, so the background and the outline
    // follow the same rounded corners.
    val forme = RoundedCornerShape(12.dp)
    // The card is always 106 dp wide; a photo gives it a 40% rose border, otherwise it gets the
    // neutral border colour.
    Column(
        modifier =
            Modifier
                .width(106.dp)
                .clip(forme)
                .background(VColors.panneau)
                .border(1.dp, if (photo != null) VColors.rose.copy(alpha = 0.4f) else VColors.bordure, forme),
    ) {
        // The image area is 118 dp tall across the full card width, with a faint 8% rose wash only
        // when a photo exists.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(118.dp)
                    .background(if (photo != null) VColors.rose.copy(alpha = 0.08f) else Color.Transparent)
                    .then(
                        if (photo != null) {
                            // Only with a photo does the area show a hand cursor and call onZoom
                            // on click.
                            Modifier
                                .pointerHoverIcon(PointerIcon.Hand)
                                .clickable(onClick = onZoom)
                        } else {
                            // An empty Modifier leaves the chain unchanged, so an empty card
                            // cannot be clicked.
                            Modifier
                        },
                    ),
            contentAlignment = Alignment.Center,
        ) {
            // With no photo, the let call gives null and no decoding is attempted.
            val image = photo?.let { rememberImageBase64(it.miniatureBase64) }
            when {
                // The photo!! below cannot throw, because image is only non-null when photo is;
                // Crop fills the whole area, and rotation is applied in degrees, so 90 gives a
                // quarter turn.
                image != null ->
                    Image(
                        bitmap = image,
                        contentDescription = "Photo ${photo!!.id}",
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .rotate(rotation.toFloat()),
                        contentScale = ContentScale.Crop,
                    )
                // This branch is reached when a photo exists but no bitmap came back; with no
                // photo, neither branch matches and the area stays blank.
                photo != null ->
                    // Miniature indisponible : on nomme l'image pour qu'elle reste reperable.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The icon takes the same rotation, so the placeholder still shows how the
                        // photo is turned.
                        Icon(
                            Icons.Outlined.Image,
                            contentDescription = null,
                            modifier =
                                Modifier
                                    .size(48.dp)
                                    .rotate(rotation.toFloat()),
                            tint = VColors.rose,
                        )
                        // The name wraps to at most two lines and ends in an ellipsis, so long
                        // names cannot push the card taller.
                        Text(
                            photo.nom,
                            modifier = Modifier.padding(horizontal = 4.dp),
                            color = VColors.encreDouce,
                            fontSize = 10.sp,
                            textAlign = TextAlign.Center,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                        )
                    }
            }
        }
        Spacer(Modifier.height(6.dp))
        // The switch is disabled without a photo, so activation can only be toggled for a real
        // photo; it always shows activee and reports changes through onActivee.
        VInterrupteur(
            checked = activee,
            onCheckedChange = onActivee,
            enabled = photo != null,
            modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 6.dp),
            boutonWidth = 46.dp,
        )
    }
}
