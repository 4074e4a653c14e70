/*
 * Lists the actions that can be taken on an attachment, and gives each one a French label, some of
 * which change with the attachment's current state.
 */
package com.quaneza.telranex2.web.dossier.onglets

import com.quaneza.telranex2.model.Attachement

enum class ActionAttachement {
    OFFERT, TRANS_FORFAIT, EDITER, SIGNATURE, ENVOI_COMPTA, ENVOI_PONTICELLI, INJECTER, FICHE_OLYMPE;

    fun libelle(a: Attachement): String = when (this) {
        // Toggle wording: when a.offert is already true, the label offers to remove it.
        OFFERT -> if (a.offert) "Retirer « offert »" else "Offert"
        TRANS_FORFAIT -> "Transformer en forfait"
        EDITER -> "Éditer"
        SIGNATURE -> "Signature"
        // An earlier send only changes the label text.
        ENVOI_COMPTA -> if (a.envoiCompta) "Envoi compta (déjà fait)" else "Envoi compta"
        ENVOI_PONTICELLI -> "Envoi Ponticelli"
        INJECTER -> "Injecter"
        FICHE_OLYMPE -> "Ouvrir la fiche Olympe"
    }
}
