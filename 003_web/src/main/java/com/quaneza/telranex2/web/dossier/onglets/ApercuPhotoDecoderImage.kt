package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.ui.graphics.ImageBitmap
import com.quaneza.telranex2.presentation.PhotoHd
import com.quaneza.telranex2.web.components.decoderPhoto

/** Décode la photo HD disponible en mémoire. */
internal fun decoderImage(disponible: PhotoHd.Disponible): ImageBitmap? =
    decoderPhoto(disponible.jpeg, 3000)
