/*
 * Builds the JSON body for recording a quote, returned as a string. The top-level object holds the
 * quote's identity fields and the editing user. Nested objects hold the client, technical,
 * financial, option and imputation groups, followed by the quote lines array and three label
 * lists. The function only reads the given Devis and its arguments, so it shares no state and
 * calls need no particular order.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.Devis
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class TelranexApi {

    /**
     * Corps JSON de l'enregistrement d'un devis.
     *
     * L'IDDevis est le numero du devis converti en entier (0 s'il n'est pas
     * numerique).
     */
    fun corpsEnregistrementDevis(
        d: Devis,
        utilisateur: String,
        journal: String?,
        indices: String? = null
    ): String = buildJsonObject {
        // Groupes : identite du devis > client > techniques >
        // financier > options > imputation > remarque > lignes > sections.
        put("IDDevis", d.numero.toLongOrNull() ?: 0L)
        put("Indice", d.indice)
        // Only digit characters of the date are kept, so a value such as "1-2-3" is sent as "123".
        put("DateDevis", d.date.filter { it.isDigit() })
        put("Dossiernumero", d.numeroDossier)
        put("num_OT", d.numeroOt)
        put("vrefcontrat", d.vRef)
        put("numcontrat", d.numeroContrat)
        put("num_di", d.numeroDi)
        put("num_reinjection", d.numeroReinjection)
        put("IDINFODOSSIER_TELRANEX", d.idDossierTelranex)
        // ModifiePar comes from the utilisateur argument rather than from the Devis, so the same
        // quote can be recorded under different users.
        put("ModifiePar", utilisateur)
        put("client", buildJsonObject {
            put("IDcompte_client", d.idCompteClient)
            put("societe_devis_colmatage", d.societe)
            put("IDsite_client", d.idSiteClient)
            put("site_devis_colma", d.site)
            put("civilite_devis_colma", d.civilite)
            put("Demandeur", d.demandeur)
            put("email_demandeur", d.email)
        })
        put("details_techniques", buildJsonObject {
            put("Appareil", d.appareil)
            put("Unite", d.unite)
            nombre("Pression", d.pression)
            nombre("Temperature", d.temperature)
            put("Delais", d.delais)
            put("delais_type", d.delaisType)
        })
        put("financier", buildJsonObject {
            // Only the two totals and each line total pass through arrondi2, while the percentage
            // and the supply and labour totals go through nombre.
            put("TotalHT", arrondi2(d.totalHt))
            nombre("pourcentage_remise", d.remiseGlobale)
            put("totalhtremise", arrondi2(d.totalRemise))
            nombre("total_fo", d.totalFo)
            nombre("total_mo", d.totalMo)
            put("plus_value", d.plusValue)
            // Le montant n'est transmis que si la plus-value est cochee.
            nombre("montant_plus_value", if (d.plusValue) d.montantPlusValue else null)
        })
        put("options", buildJsonObject {
            put("en_concurrence", d.enConcurrence)
            put("sous_traitance", d.sousTraite)
            put("type_impression", d.typeImpression)
        })
        put("imputation", buildJsonObject { put("IDsite_societe", d.idSiteSociete) })
        put("remarque_interne", d.remarque)
        put("lignes_devis", buildJsonArray {
            // Entries follow the order of d.lignes, and OrdreAffichage comes from the list
            // position, so the third line is sent with 3 whatever its id.
            d.lignes.forEachIndexed { i, l ->
                add(buildJsonObject {
                    put("IDLigneDevis", id(l.id))
                    // Ordre d'affichage numerote a partir de 1.
                    put("OrdreAffichage", i + 1)
                    put("Reference", l.reference)
                    put("LibProd", l.designation)
                    put("code_service", l.codeService)
                    put("mo_fo", l.moFo)
                    nombre("Quantite", l.quantite)
                    nombre("PrixVente", l.prixVente)
                    put("Totaldevisplug", arrondi2(l.totalHt))
                })
            }
        })
        // Leak and part types reuse the IDLigneDevis and LibProd key names of lignes_devis, while
        // client charges use their own pair.
        put("types_fuites", textes(d.typesFuites, "IDLigneDevis", "LibProd"))
        put("types_pieces", textes(d.typesPieces, "IDLigneDevis", "LibProd"))
        put("charges_client", textes(
                d.chargesClient, "IDligne_charge_client", "libellechargeclient"))
        // A null journal or indices leaves the key out entirely rather than sending null, and
        // since indices defaults to null, callers that omit it send no historique_indices.
        if (journal != null) put("journal_sauvegardes", journal)
        if (indices != null) put("historique_indices", indices)
    }.toString()
}
