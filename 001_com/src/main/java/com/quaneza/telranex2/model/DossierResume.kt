package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

// Résumé léger d'un dossier. Les états (etatDossier, etatDevis, etatNDC,
// etatCDE, etatCCPU, etatBilan, etatAtt) sont gardés dans une map brute,
// interprétée côté résumé.
@Serializable
data class DossierResume(
    val id: Long,
    val numeroDI: Int,
    val numeroDossier: String,
    val client: String,
    val site: String = "",
    val date: String = "",
    val statut: StatutDossier? = null,
    val intervenants: List<String> = emptyList(),
    // Champs d'identification du matériel : réf. appareil, unité, demandeur.
    val numeroAppareil: String = "",
    val unite: String = "",
    val demandeur: String = "",
    val etats: Map<String, Int> = emptyMap(),
    val archive: Boolean = false,
) {
    // État du dossier, déduit du code « etatDossier ».
    val etat: EtatDossier? get() = EtatDossier.depuisCode(etats["etatDossier"])

    // Voyants affichés : les trois premiers binaires, les autres d'avancement.
    fun voyants(): List<Pair<String, Voyant>> = listOf(
        "Devis" to Voyant.binaire(etats["etatDevis"]),
        "NDC" to Voyant.binaire(etats["etatNDC"]),
        "CDE" to Voyant.binaire(etats["etatCDE"]),
        "CCPU" to Voyant.avancement(etats["etatCCPU"]),
        "Bilan" to Voyant.avancement(etats["etatBilan"]),
        "Attach." to Voyant.avancement(etats["etatAtt"]),
    )
}
