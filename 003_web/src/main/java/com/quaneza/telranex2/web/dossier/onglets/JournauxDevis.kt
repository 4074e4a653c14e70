/*
 * Persists quote journals as JSON through a replaceable storage that every call reads afresh;
 * loading falls back to a new empty journal for the key when depuisJson yields null, and saving
 * turns any exception into false.
 */
package com.quaneza.telranex2.web.dossier.onglets

import com.quaneza.telranex2.model.JournalDevis

/**
 * Stockage des [JournalDevis] des devis, par défaut via [StockageReglages], sous la clé du devis.
 */
object JournauxDevis {
  /** Support de stockage des journaux ; remplaçable. */
  var stockage: StockageJournaux = StockageReglages

  /** Le journal du devis [cle], ou un journal vide s'il n'y en a pas. */
  fun charger(cle: String): JournalDevis =
    JournalDevis.depuisJson(stockage.lire(cle)) ?: JournalDevis(cle)

  /** Écrit [j] sous sa clé ; `true` en cas de réussite. */
  fun enregistrer(j: JournalDevis): Boolean =
    runCatching { stockage.ecrire(j.cle, j.versJson()) }.isSuccess

  /** Supprime le journal du devis [cle] ; un échec est ignoré. */
  fun effacer(cle: String) {
    runCatching { stockage.supprimer(cle) }
  }
}
