package com.quaneza.telranex2.model

import kotlinx.serialization.Serializable

/** Bureau d'Études : documents + 3 tables de réinjection + 1 fourre-tout. */
@Serializable
data class BureauEtudes(
  /** Un document par TypeDocumentBE (index = ordinal). */
  val documents: List<DocumentBE> = TypeDocumentBE.entries.map { DocumentBE(it) },
  /** Analyses de risque réinjectées. */
  val analysesRisque: List<LigneReinjection> = emptyList(),
  /** Devis réinjectés. */
  val devisReinjection: List<LigneReinjection> = emptyList(),
  /** NDC réinjectées. */
  val ndcReinjection: List<LigneReinjection> = emptyList(),
  /** Fourre-tout : documents divers. */
  val fourreTout: List<DocumentDivers> = emptyList()
)
