// Stand-in for the maker's model types: users, sites,
// workshop stock items (sheets, rods/nuts), supplier orders and outgoing mails, with the fields
// the project reads and writes.
package com.quaneza.atelierpresto.model

/** Utilisateur connecté. */
data class Utilisateur(val login: String, val prenom: String = "", val nom: String = "")

/** Site d'imputation du stock. */
enum class SiteImputation(val libelle: String) {
    SAINT_ROMAIN("Saint-Romain"),
    ALLAGE("Allage"),
}

/** Nuance (catégorie) d'une tôle. */
enum class ToleCategory(val libelle: String) {
    MULTI_6("Multi 6"),
    S235("S235"),
    S355("S355"),
    INOX_304L("Inox 304L"),
    INOX_316L("Inox 316L"),
}

/** Tôle du stock ; [id] vide tant qu'elle n'est pas enregistrée. */
data class ToleItem(
    val id: String = "",
    val site: SiteImputation,
    val repere: String,
    val noCoulee: String = "",
    val epaisseur: Int = 0,
    val nuance: ToleCategory = ToleCategory.MULTI_6,
    val isHorsStock: Boolean = false,
)

/** Nuance d'une tige ou d'un écrou. */
enum class NuanceTigeEcrou(val libelle: String) {
    CLASSE_8_8("8.8"),
    CLASSE_10_9("10.9"),
    B7("B7 / 2H"),
    INOX_A4("Inox A4-80"),
}

/** Tige ou écrou du stock ; [id] vide tant qu'elle n'est pas enregistrée. */
data class TigeEcrouItem(
    val id: String = "",
    val site: SiteImputation,
    val repere: String,
    val noCommande: String = "",
    val nuanceCode: NuanceTigeEcrou = NuanceTigeEcrou.CLASSE_8_8,
)

/** Statut d'une commande fournisseur ; [verifiee] une fois la réception contrôlée. */
enum class StatutCommande(val libelle: String, val verifiee: Boolean) {
    DEMANDE_PRIX("Demande de prix", false),
    COMMANDEE("Commandée", false),
    RECUE("Reçue", false),
    VERIFIEE("Vérifiée", true),
}

/** Commande passée à un fournisseur. */
data class CommandeFournisseur(
    val id: String,
    val numero: String,
    val fournisseur: String,
    val produit: String,
    val quantite: Int,
    val statut: StatutCommande,
)

/** Pièce jointe d'un mail. */
class PieceJointe(val nom: String, val octets: ByteArray)

/** Mail à envoyer. */
data class EnvoiCommande(
    val id: Long = 0,
    val destinataires: List<String>,
    val copies: List<String> = emptyList(),
    val objet: String,
    val html: String,
    val texte: String,
    val piecesJointes: List<PieceJointe> = emptyList(),
)
