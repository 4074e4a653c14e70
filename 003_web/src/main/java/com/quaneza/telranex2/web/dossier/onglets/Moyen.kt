package com.quaneza.telranex2.web.dossier.onglets

import com.quaneza.telranex2.model.MoyenFourni

/**
 * Une ligne de l'onglet Moyen : son [libelle], sa [valeur] actuelle et [maj] pour la remplacer.
 * [client] et [pf] marquent les lignes particulières.
 */
internal class Moyen(
  val libelle: String,
  val valeur: MoyenFourni,
  val maj: (MoyenFourni) -> Unit,
  val client: Boolean,
  val pf: Boolean,
)
