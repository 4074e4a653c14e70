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

