/*
 * Builds the fixed menu tree of the list screen out of nested EntreeMenu nodes, using two helpers:
 * menu for branches and item for clickable leaves. A leaf's code falls back to its label unless
 * one is given, so most actions report their label text. Only Quitter gets the reserved
 * MENU_QUITTER code, and the "À venir" leaf reports "Gestion des familles" instead of its own
 * label. Branches nest up to three levels, for example CCPU, then Recherche dans dossier, then a
 * leaf.
 */
package com.quaneza.telranex2.web

/** Code réservé de l'élément « Quitter ». */
const val MENU_QUITTER: String = "quitter"

/**
 * Copies the vararg array into a List, so children keep the order written at the call site. A call
 * with no children would yield an empty list, which turns the node into a clickable leaf.
 */
private fun menu(libelle: String, vararg enfants: EntreeMenu): EntreeMenu = EntreeMenu(libelle, enfants.toList())

/**
 * Leaves the children empty. A null code makes EntreeMenu use the label, so item("Liste des
 * produits") gets the code "Liste des produits".
 */
private fun item(libelle: String, code: String? = null): EntreeMenu = EntreeMenu(libelle, code = code)

/** Arborescence du menu de l'écran liste. */
val MENU_PRINCIPAL: List<EntreeMenu> = listOf(
    menu("Fichier",
        item("Quitter", MENU_QUITTER),
    ),
    menu("Comptes",
        item("Gestion des comptes / site"),
        item("Gestion des contrats"),
    ),
    menu("Devis",
        item("Purger devis"),
        item("Recherche histo. débit matière"),
        item("Paramètre éléments de calcul de base"),
        item("Paramètre éléments calcul Petroseal"),
    ),
    menu("Produits",
        item("Liste des produits"),
    ),
    menu("Pièces",
        item("Liste des pièces"),
    ),
    menu("Gestion des familles",
        item("À venir", "Gestion des familles"),
    ),
    menu("CCPU",
        item("CCPU Tôles"),
        item("CCPU Tiges Écrous"),
        item("CCPU PopAPlug"),
        menu("Recherche dans dossier",
            item("Tôles utilisées dans dossier"),
            item("Tiges Écrous utilisées dans dossier"),
            item("N° lot de pâtes utilisé dans dossier"),
        ),
    ),
    menu("Telranex",
        item("Purger dossier"),
        item("Liste des dossiers purgés"),
        menu("Analyse / Export",
            item("Export données multicritères (DI / Bilan)"),
            item("Rex Fluide"),
            item("Stats réinjection"),
        ),
        menu("Gestion des phrases type",
            item("Phrase type DI / Bilan"),
            item("Délais de garantie"),
        ),
        item("Scan plan de fabrication"),
    ),
    menu("Techniciens",
        item("Liste des techniciens"),
        item("TH colmatages / Obturation"),
        item("TH résine"),
    ),
    menu("ANS",
        item("Gestion des ANS"),
        item("Ajouter un ANS"),
    ),
    menu("Transport",
        item("Gestion des défauts de livraison"),
        item("Grille tarifaire Express"),
        menu("Gestion des taxis",
            item("Tarifs courses / transporteur"),
            item("Liste des transporteurs"),
            item("Listes des destinations"),
            item("Taux surcharge carburant"),
            item("Prix moyen des carburants"),
        ),
    ),
)
