/*
 * Checks two rules behind the dossier screen: how `ControleDossier.completude()` turns
 * control-point states into a ratio, and which label each `ActionAttachement` shows for a given
 * `Attachement`.
 */
package com.quaneza.telranex2.web.dossier

import com.quaneza.telranex2.model.Attachement
import com.quaneza.telranex2.model.ControleDossier
import com.quaneza.telranex2.model.EtatControle.MANQUANT
import com.quaneza.telranex2.model.EtatControle.NON_REQUIS
import com.quaneza.telranex2.model.EtatControle.OK
import com.quaneza.telranex2.model.PointControle
import com.quaneza.telranex2.web.dossier.onglets.ActionAttachement
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

/** Les règles sur lesquelles l'écran dossier repose. */
class ReglesDossierTest {
    /**
     * Builds one `PointControle` per state, named "p0", "p1" and so on in argument order, so a
     * section can be described by its states alone.
     */
    private fun p(vararg e: com.quaneza.telranex2.model.EtatControle) = e.mapIndexed { i, x -> PointControle("p$i", x) }

    @Test
    fun `completude - les points non requis ne comptent pas, rien a verifier donne 0`() {
        val c = ControleDossier(demandeInfos = p(OK, OK), bilan = p(OK, MANQUANT), elementsAnnexes = p(NON_REQUIS, NON_REQUIS))
        // Six points, of which the two NON_REQUIS are left out; three of the remaining four are
        // OK, so 3 / 4 = 0.75.
        assertEquals(0.75f, c.completude())
        // With only NON_REQUIS points nothing is left to check, and the expected ratio is 0.
        assertEquals(0f, ControleDossier(attachement = p(NON_REQUIS)).completude())
        assertEquals(1f, ControleDossier(attachement = p(OK)).completude())
    }

    @Test
    fun `libelles des actions d'attachement selon son etat`() {
        val a = Attachement(id = 7)
        assertEquals("Offert", ActionAttachement.OFFERT.libelle(a))
        // The OFFERT label flips once `offert` is true.
        assertEquals("Retirer « offert »", ActionAttachement.OFFERT.libelle(a.copy(offert = true)))
        assertEquals("Envoi compta", ActionAttachement.ENVOI_COMPTA.libelle(a))
        assertEquals("Envoi compta (déjà fait)", ActionAttachement.ENVOI_COMPTA.libelle(a.copy(envoiCompta = true)))
        // The TRANS_FORFAIT label does not depend on either flag.
        assertEquals("Transformer en forfait", ActionAttachement.TRANS_FORFAIT.libelle(a.copy(offert = true, envoiCompta = true)))
    }
}
