/*
 * Holds one intervention report as an immutable serializable value in which every property has a
 * default, so an empty instance can be built directly and updated through copy.
 */
package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx decoding accepts input that lacks any key.
 * Nullable numbers keep an unentered value apart from zero. referencesPate starts as exactly four
 * empty strings. The Renforts, DocumentsTransmis, Signature and ReceptionTravaux types must also
 * be serializable for this class to compile.
 */
@Serializable
data class BilanIntervention(
    val idBilan: Long = 0,
    val numeroReinjection: Int = 0,
    val date: String = "",
    val demandeur: String = "",
    val procedures: String = "",

    val tigesChangees: Boolean = false,
    val quantiteTiges: Int? = null,
    val diametreTiges: Double? = null,
    val qualiteAcier: String = "",
    val coupleNm: Double? = null,

    val referencesPate: List<String> = List(4) { "" },
    val quantiteBatons: Int? = null,
    val numeroLot: String = "",

    val perteChargePremierBatonBar: Double? = null,
    val pressionServiceBar: Double? = null,
    val pressionHuileMaxBar: Double? = null,
    val volumePateConforme: Boolean = true,
    val commentaireVolumePate: String = "",

    val renforts: Renforts = Renforts(),

    val pvDesignationTravaux: String = "",
    val aleas: Boolean = false,
    val descriptionAleas: String = "",

    val reception: ReceptionTravaux = ReceptionTravaux.SANS_RESERVE,
    val natureReserves: String = "",
    val recommandations: String = "",
    val delaisMiseEnOeuvre: String = "",
    val reinjectionPossible: Boolean = false,
    val dureeVieDispositif: Boolean = false,
    val dureeVieDispositifDetails: String = "",
    val garantieEtancheite: Boolean = false,
    val garantieEtancheiteDuree: String = "",

    val documentsTransmis: DocumentsTransmis = DocumentsTransmis(),
    val observations: String = "",

    val signatureExecutant: Signature = Signature(),
    val signatureChefDeTravaux: Signature = Signature(),
    val signatureClient: Signature = Signature(),
    val signe: Boolean = false,

    val detailCharge: Boolean = true
)
