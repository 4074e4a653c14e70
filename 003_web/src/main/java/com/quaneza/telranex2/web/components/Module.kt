/*
 * Fixed catalogue of application modules, each pairing a full label, a Material icon and a short
 * label. The third constructor argument is optional and defaults to the full label, so only
 * entries whose short form differs pass it.
 */
package com.quaneza.telranex2.web.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.RequestQuote
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Un module de l'application : libellé, icône et libellé court
 * (par défaut identique au libellé).
 */
enum class Module(val libelle: String, val icone: ImageVector, val court: String = libelle) {
    /**
     * The full label here differs from the short one: "Telranex" against "Accueil". Declaration
     * order fixes each entry's ordinal and its position in entries, so moving one changes both.
     */
    ACCUEIL("Telranex", Icons.Filled.Home, "Accueil"),
    /**
     * No short label is given, so court is also "Devis".
     */
    DEVIS("Devis", Icons.Filled.RequestQuote),
    COLMATAGE("Dossier colmatage", Icons.Filled.FolderOpen, "Colmatage"),
    RESINE("Dossier Résine", Icons.Filled.Science, "Résine"),
    OBTURATION("Dossier Obturation/ Négoce", Icons.Filled.Extension, "Obturation Négoce"),
    ANS("ANS", Icons.Filled.Description),
    GED("GED", Icons.Filled.Inventory2),
    CERTIFICATS("Certificats mat.", Icons.Filled.VerifiedUser, "Certificats"),
    /**
     * Article comes from the auto-mirrored icon set, so it flips in right-to-left layouts; the
     * ReceiptLong icon used for BL_ATLAS is mirrored the same way.
     */
    FDS("Fds / Fiche tech.", Icons.AutoMirrored.Filled.Article, "FDS / Fiches"),
    FLUIDES("Fluides", Icons.Filled.WaterDrop),
    OUTILS("Outils", Icons.Filled.Build),
    TRANSPORT("Transport", Icons.Filled.LocalShipping),
    /**
     * The short label is an abbreviation rather than a trimmed form of the full label.
     */
    COMMANDES("Commande fournisseurs", Icons.Filled.ShoppingCart, "Cdes fourn."),
    PLANNING("Planning / Congés", Icons.Filled.CalendarMonth, "Planning"),
    BL_ATLAS("BL Atlas", Icons.AutoMirrored.Filled.ReceiptLong),
    /**
     * Adding properties or functions to the enum requires a semicolon after this last entry.
     */
    OLYMPE("Olympe", Icons.Filled.Groups)
}
