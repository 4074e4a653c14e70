/*
 * Keeps the save journal of the open devis as observable state, keyed by cleJournal. demarrer must
 * run first; until then fusionner does nothing and sauvegarder returns false. Every write goes
 * through JournauxDevis.enregistrer before the state is replaced. The state kept at opening serves
 * as the baseline for the first comparison.
 */
package com.quaneza.telranex2.web.dossier.onglets

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.model.JournalDevis
import com.quaneza.telranex2.model.MotifSauvegarde
import com.quaneza.telranex2.model.SauvegardeDevis
import com.quaneza.telranex2.model.cleJournal

/** Journal de sauvegarde automatique du devis ouvert en mode Dossier. La comparaison
 *  porte sur l'objet [Devis] intégral ; tout passe par [JournauxDevis]. */
@Stable
class SauvegardeAuto(val utilisateur: String) {

    /** Journal du devis ouvert ; null avant le premier [demarrer]. */
    var journal by mutableStateOf<JournalDevis?>(null)
        private set

    /** État du devis au dernier [demarrer] — historisé en première sauvegarde (OUVERTURE). */
    private var ouverture: Devis? = null

    /** Change de journal SEULEMENT quand le devis ouvert n'est plus le même. Les versements
     *  d'un journal « nouveau-… » sont reportés sur le journal encore vide du devis. */
    fun demarrer(d: Devis) {
        // When the key is the same, nothing is reloaded and the opening state is kept, so the
        // baseline is not reset.
        if (journal?.cle == d.cleJournal()) return
        val ancien = this.journal
        var j = JournauxDevis.charger(d.cleJournal())
        // A devis saved under a temporary "nouveau-" key that then gets its real key keeps its
        // entries. They are written under the new key before the old journal is erased.
        if (ancien != null && ancien.cle.startsWith("nouveau-")
            && j.sauvegardes.isEmpty() && ancien.sauvegardes.isNotEmpty()) {
            j = JournalDevis(j.cle, ancien.sauvegardes)
            JournauxDevis.enregistrer(j)
            JournauxDevis.effacer(ancien.cle)
        }
        this.journal = j
        ouverture = d
    }

    /** Fusionne le journal reçu du serveur dans le journal local ([JournalDevis.fusion]),
     *  s'il porte sur le même devis. */
    fun fusionner(json: String?) {
        val j = this.journal ?: return
        val serveur = JournalDevis.depuisJson(json) ?: return
        // Journal d'un AUTRE devis : ignoré.
        if (serveur.cle != j.cle) return
        val fusion = j.fusion(serveur)
        if (fusion == j) return // rien de nouveau : rien écrit
        JournauxDevis.enregistrer(fusion)
        journal = fusion
    }

    /** Verse l'état ([d]) au journal s'il diffère du précédent : historise d'abord l'état
     *  ouvert à la toute première sauvegarde, puis ajoute l'entrée horodatée [motif]. true
     *  s'il y a eu écriture. */
    fun sauvegarder(d: Devis, motif: MotifSauvegarde): Boolean {
        var j = this.journal ?: return false
        if (j.cle != d.cleJournal()) return false
        // With no entry yet, the opening state is the baseline, so saving an unchanged devis
        // writes nothing.
        val precedent = j.derniere?.devis ?: ouverture
        if (d == precedent) return false
        val t = maintenant()
        val ouverture = this.ouverture
        if (ouverture != null) {
            // For example, a devis opened as A0 and edited to A1: the first save writes OUVERTURE
            // A0 and then A1, both stamped t. Saving A1 again returns false.
            if (j.sauvegardes.isEmpty() && ouverture != d) {
                j = j.avec(SauvegardeDevis(t, utilisateur, MotifSauvegarde.OUVERTURE, ouverture))
            }
        }
        j = j.avec(SauvegardeDevis(t, utilisateur, motif, d))
        JournauxDevis.enregistrer(j)
        this.journal = j
        return true
    }
}
