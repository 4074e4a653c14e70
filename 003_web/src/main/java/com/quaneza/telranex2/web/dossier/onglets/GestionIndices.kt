/*
 * Keeps the history of frozen Devis versions for one dossier in Compose state, mirrored in
 * JournauxDevis.stockage under cle(numero). demarrer loads it, and fusionner merges in a server
 * copy but does nothing until a history is loaded. nouvelIndice and revenir both freeze the
 * current Devis through figer before returning a copy. Every change goes through ecrire.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.model.HistoriqueIndices
import com.quaneza.telranex2.model.TexteDevis
import com.quaneza.telranex2.model.VersionIndice

import kotlin.time.Clock

/**
 * Historique des indices d'un dossier, conservé dans le stockage local
 * et fusionné avec celui servi par le serveur.
 */
@Stable
class GestionIndices(val utilisateur: String) {
    /**
     * Null until demarrer is given a non-blank number.
     */
    var historique: HistoriqueIndices? by mutableStateOf(null)
        private set

    /**
     * Charge l'historique local du dossier [numero]. Ne fait rien si ce
     * numéro est déjà chargé ; un numéro vide efface l'historique.
     */
    fun demarrer(numero: String) {
        if (numero.isBlank()) { historique = null; return }
        // A repeated call keeps the in-memory history rather than rereading storage.
        if (historique?.numero == numero) return
        var relu: String? = null
        // A read failure is swallowed and leaves relu null.
        try { relu = JournauxDevis.stockage.lire(cle(numero)) } catch (_: Throwable) {}
        historique = HistoriqueIndices.depuisJson(relu) ?: HistoriqueIndices(numero)
    }

    /**
     * Intègre l'historique servi par le serveur s'il concerne le même
     * dossier. L'écriture locale n'a lieu que si la fusion change quelque chose.
     */
    fun fusionner(json: String?) {
        val h = historique ?: return
        val serveur = HistoriqueIndices.depuisJson(json) ?: return
        // A history for another dossier is ignored.
        if (serveur.numero != h.numero) return
        val fusion = h.fusion(serveur)
        // Storage is written only when the server copy adds something.
        if (fusion != h) ecrire(fusion)
    }

    /** Indice suivant : dernier indice connu de l'historique + 1. */
    fun prochainIndice(d: Devis): Int = (historique?.dernierIndice(d.indice) ?: d.indice) + 1

    /** Fige [d] dans l'historique puis renvoie sa copie à l'indice suivant. */
    fun nouvelIndice(d: Devis): Devis {
        // The next indice is taken before figer adds d: with no history and d.indice 2, the copy
        // gets indice 3.
        val suivant = prochainIndice(d)
        figer(d)
        return d.copy(indice = suivant)
    }

    /**
     * Revient à la version [v] après avoir figé [d]. Les identifiants
     * encore présents dans [d] sont conservés ; les autres reçoivent de
     * nouveaux identifiants négatifs.
     */
    fun revenir(d: Devis, v: VersionIndice): Devis {
        figer(d)
        val idsCourants = d.lignes.map { it.id }.toSet()
        // One counter serves the lines and all three text lists, so new ids run -1, -2, -3 without
        // repeats within one call.
        var compteur = 0L
        fun nouveau(): Long { compteur++; return -compteur }
        fun textes(l: List<TexteDevis>, ids: Set<Long>): List<TexteDevis> =
            l.map { if (it.id in ids) it else it.copy(id = nouveau()) }
        // Content comes from v, while numero and numeroDi stay those of d.
        return v.devis.copy(
            numero = d.numero,
            indice = v.indice,
            numeroDi = d.numeroDi,
            lignes = v.devis.lignes.map {
                if (it.id in idsCourants) it else it.copy(id = nouveau())
            },
            typesFuites = textes(v.devis.typesFuites, d.typesFuites.map { it.id }.toSet()),
            typesPieces = textes(v.devis.typesPieces, d.typesPieces.map { it.id }.toSet()),
            chargesClient = textes(v.devis.chargesClient, d.chargesClient.map { it.id }.toSet()),
        )
    }

    /** Ajoute [d] à l'historique, daté et attribué à l'utilisateur. */
    private fun figer(d: Devis) {
        // Without a loaded history, a new one is started from d's number.
        val h = historique ?: HistoriqueIndices(d.numero)
        ecrire(h.avec(d, Clock.System.now().toEpochMilliseconds(), utilisateur))
    }

    private fun ecrire(h: HistoriqueIndices) {
        // The state is replaced even when the storage write throws.
        try { JournauxDevis.stockage.ecrire(cle(h.numero), h.versJson()) } catch (_: Throwable) {}
        historique = h
    }

    companion object {
        /**
         * The same key serves reads in demarrer and writes in ecrire, for example indices-42.
         */
        fun cle(numero: String): String = "indices-$numero"
    }
}
