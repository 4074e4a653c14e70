/*
 * Renders the signatures part of an intervention report as a section holding two equal-width
 * frames, one for the rescuer's signature and one for the beneficiary's. Signatures passes each
 * Signature from the BilanIntervention to CadreSignature. CadreSignature shows the role, the
 * signer's name, an optional date and either the signature image or a "Non signé" notice.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.telranex2.model.BilanIntervention
import com.quaneza.telranex2.model.Signature
import com.quaneza.telranex2.web.components.VSection
import com.quaneza.telranex2.web.components.isoVersFr
import com.quaneza.telranex2.web.components.rememberImageBase64
import com.quaneza.telranex2.web.theme.VColors

@Composable
private fun Signatures(b: BilanIntervention) {
    VSection(titre = "Signatures", icone = Icons.Outlined.Draw, accent = VColors.Bleu) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Giving both frames weight(1f) splits the row width evenly after the 14.dp gap. Each
            // frame therefore gets half of what remains, whatever its content.
            CadreSignature("Signature sauveteur", b.signatureSauveteur, Modifier.weight(1f))
            CadreSignature("Signature bénéficiaire", b.signatureBeneficiaire, Modifier.weight(1f))
        }
    }
}

@Composable
private fun CadreSignature(role: String, sig: Signature, modifier: Modifier) {
    // One shape drives both clip and border, so the outline follows the same rounded corners as
    // the clipped content.
    val forme = RoundedCornerShape(10.dp)
    Column(
        modifier = modifier
            .clip(forme)
            .border(1.dp, VColors.Bordure, forme)
            .padding(10.dp),
    ) {
        Text(role, color = VColors.EncreDouce, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // A blank or whitespace-only name shows a dash, so the line still appears.
        Text(sig.nom.ifBlank { "—" }, fontWeight = FontWeight.Bold)
        // The date line appears only when the date is non-blank, so isoVersFr never receives an
        // empty string.
        if (sig.date.isNotBlank()) Text("Le ${isoVersFr(sig.date)}", color = VColors.EncreDouce, fontSize = 13.sp)
        Spacer(Modifier.height(6.dp))
        // The fixed 110.dp white box keeps both frames the same height, whether or not an image is
        // present.
        Box(
            Modifier
                .fillMaxWidth()
                .height(110.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            // rememberImageBase64 returns a nullable bitmap, and null selects the "Non signé"
            // branch below.
            val image = rememberImageBase64(sig.imagePngBase64)
            if (image != null) {
                Image(
                    bitmap = image,
                    contentDescription = "Signature $role",
                    modifier = Modifier.fillMaxSize().padding(4.dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                Text("Non signé", color = VColors.RougeVif, fontSize = 13.sp)
            }
        }
    }
}
