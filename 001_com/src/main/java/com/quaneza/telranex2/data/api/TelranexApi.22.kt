/*
 * Turns the server's text replies for one dossier into model objects, and sends deletion routes
 * for that dossier. Both readers follow one path: fetch the route's text with lireTexte, trim it,
 * return an empty model when it is blank, parse it as JSON, take either the first object of an
 * array or the object itself, then map its fields. The deletion methods put the dossier and item
 * in the path and ignore the reply. No state is kept between calls.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.BureauEtudes
import com.quaneza.telranex2.model.Ccpu
import com.quaneza.telranex2.model.DocumentBE
import com.quaneza.telranex2.model.TigeEcrou
import com.quaneza.telranex2.model.Tole
import com.quaneza.telranex2.model.TypeDocumentBE
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class TelranexApi {

    /** Bureau d'étude d'un dossier : documents renseignés par les champs d'image de element_be. */
    suspend fun bureauEtudes(di: Long): BureauEtudes {
        val texte = lireTexte("element_be/$di").trim()
        // A blank reply means no data and yields a default BureauEtudes rather than a parse error.
        // Non-blank text that is not valid JSON still makes parseToJsonElement throw.
        if (texte.isBlank()) return BureauEtudes()
        val element = Json.parseToJsonElement(texte)
        // An empty array, a scalar, or an array whose first item is not an object all fall back to
        // the default BureauEtudes.
        val ligne = when (element) {
            is JsonArray -> element.firstOrNull() as? JsonObject
            is JsonObject -> element
            else -> null
        } ?: return BureauEtudes()
    
        // Type de document BE -> champ JSON de son image.
        val champs = mapOf(
            TypeDocumentBE.DEVIS_INITIAL to "img_devis",
            TypeDocumentBE.FEUILLE_SAISIE to "img_fs",
            TypeDocumentBE.NDC_R0 to "img_ndc",
            TypeDocumentBE.DEBIT_MATIERE to "img_debit_mat",
            TypeDocumentBE.PLAN_FAB to "img_plan_fab",
            TypeDocumentBE.CDE_INITIALE_R0 to "img_cde_r0",
            TypeDocumentBE.MODE_OPERATOIRE to "img_mode_op",
            TypeDocumentBE.POINTAGE_JUSTIF_CLIENT to "img_justif",
            TypeDocumentBE.PV_RESSUAGE to "img_pv_ressuage"
        )
        // Builds one DocumentBE per enum entry, in enum order. A type with no mapped field, a
        // missing or non-primitive field, or JSON null gives an empty idBe. Whitespace anywhere in
        // the value is removed, so " 12 3 " becomes "123".
        val documents = TypeDocumentBE.entries.map { type ->
            val id = champs[type]?.let { champ ->
                (ligne[champ] as? JsonPrimitive)?.contentOrNull?.filterNot(Char::isWhitespace)
            }.orEmpty()
            DocumentBE(type = type, idBe = id)
        }
        return BureauEtudes(documents = documents)
    }

    /** Supprime un document du bureau d'étude sur le serveur. */
    suspend fun supprimerDocumentBE(di: Long, type: TypeDocumentBE) {
        // The type's enum name is used as the last path segment, and the reply text is discarded.
        lireTexte("suppression_document_be/$di/${type.name}")
    }

    /**
     * Livrets du dossier : détail (ccpu = {nuances, ccpu}) + lignes tiges-écrous et toles.
     * Le serveur renvoie du texte (parsé en JSON) ou une chaîne vide (→ Ccpu "pas de données").
     */
    suspend fun ccpu(di: Long): Ccpu {
        val texte = lireTexte("affiche_ccpu_dossier/$di").trim()
        if (texte.isBlank()) return Ccpu()
        val element = Json.parseToJsonElement(texte)
        val ligne = when (element) {
            is JsonArray -> element.firstOrNull() as? JsonObject
            is JsonObject -> element
            else -> null
        } ?: return Ccpu()

        val nuances = ligne["nuances"] as? JsonObject
        val ccpu = ligne["ccpu"] as? JsonObject
        // If id_dossier_ccpu does not parse as a Long, the id falls back to 0L.
        val idDossierCcpu = ligne.ccpuString("id_dossier_ccpu").toLongOrNull() ?: 0L
        val nuancesToles = nuances?.ccpuString("toles").orEmpty()
        val nuancesTiges = nuances?.ccpuString("tiges_ecrous").orEmpty()

        // Chaque ligne est numérotée par son champ `ordre` (à défaut, par son rang dans la liste)
        // et les lignes sont triées sur ce numéro.
        val tiges = ccpu?.ccpuList("tiges_ecrous").orEmpty().mapIndexed { i, o ->
            TigeEcrou(
                id = o.ccpuString("ordre").toLongOrNull() ?: (i + 1L),
                repere = o.ccpuString("repere"),
                numCoulee = o.ccpuString("num_coulee"),
                numCommande = o.ccpuString("num_commande")
            )
        }.sortedBy { it.id }

        // Numbering works as for tiges: an ordre of "7" gives id 7, and a missing ordre at index 2
        // gives 3. sortedBy is stable, so lines with equal ids keep their input order.
        val toles = ccpu?.ccpuList("toles").orEmpty().mapIndexed { i, o ->
            Tole(
                id = o.ccpuString("ordre").toLongOrNull() ?: (i + 1L),
                repere = o.ccpuString("repere"),
                numCoulee = o.ccpuString("num_coulee"),
                numOrdre = o.ccpuString("num_ordre"),
                numCommande = o.ccpuString("num_commande"),
                nuance = o.ccpuString("nuance")
            )
        }.sortedBy { it.id }

        return Ccpu(idDossier = idDossierCcpu, nuancesToles = nuancesToles, nuancesTiges = nuancesTiges, tiges = tiges, toles = toles)
    }

    /** Supprime une ligne tige-écrou (route spécifique). */
    suspend fun supprimerTigeEcrou(di: Long, ligneId: Long) {
        // Each line kind has its own deletion route, and nothing is returned from it.
        lireTexte("suppression_ccpu_tige_ecrou/$di/$ligneId")
    }

    /** Supprime une ligne tôle (route spécifique). */
    suspend fun supprimerTole(di: Long, ligneId: Long) {
        lireTexte("suppression_ccpu_tole/$di/$ligneId")
    }

}
