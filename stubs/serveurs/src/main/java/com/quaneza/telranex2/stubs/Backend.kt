/*
 * Stand-in for the Telranex backend web services (WinDev-style routes, answered as the client
 * reads them). The dossiers, quotes, planning, courier prices, Geodis zones and text catalogue of
 * backend.json are held in memory: reads return what is stored, saves change it, deletes remove it.
 * The dossier list flags, counters and control points are worked out from the stored items, PDFs
 * and pictures are drawn on request, and the Geodis rate is computed from the zone of the
 * department and the weight. An unknown route answers 404; a save on an unknown item is refused
 * with {"fault":{"faultstring":…}} (HTTP 500).
 */
package com.quaneza.telranex2.stubs

import kotlin.math.roundToLong

internal class Backend(private val d: Obj) {
    private var sequence = 90_000L
    private fun nouvelId() = ++sequence
    private val dossiers get() = d.l("dossiers")
    private val devis get() = d.l("devis")
    private val fiches get() = d.o("planning").l("fiches")

    private fun dossier(di: Long?): Obj? = dossiers.firstOrNull { it.long("di") == di }
    /** Dossier inconnu en lecture : un dossier vide, donc des listes vides. */
    private fun lu(di: Long?): Obj = dossier(di) ?: linkedMapOf()
    private fun devisNo(n: Long?): Obj? = devis.firstOrNull { it.long("IDDevis") == n }
    @Suppress("UNCHECKED_CAST")
    private fun Obj.docs(): MutableList<String> = getOrPut("be") { mutableListOf<String>() } as MutableList<String>

    fun traiter(r: Requete): Reponse {
        val a = r.segments.drop(1)
        val n = a.getOrNull(0)?.toLongOrNull()
        val c = r.json as? Obj ?: linkedMapOf()
        return when (r.segments.firstOrNull()) {
            // ── Dossiers ──
            "liste_dossier_colmatage" -> json(dossiers.filter { dos ->
                val f = dos.o("fiche")
                listOf("sNum_dossier", "sNum_appareil", "sDemandeur", "sCompte", "sUnite", "sIte", "sNum_ot").all { k ->
                    normaliser(c.s(k)) in normaliser(f.s(mapOf("sCompte" to "sSociete", "sIte" to "sSite")[k] ?: k)) }
            }.map(::resume))
            "compteur_etat_dossier" -> json(COMPTEURS.withIndex().associate { (i, cle) ->
                cle to dossiers.count { it.o("fiche").long("nEtat_dossier") == i + 1L } })
            "visu_demande_infos_colmatage" -> json(dossier(n)?.get("fiche") ?: emptyMap<String, Any>())
            "fiche_dossier_intervention" -> dossier(n)?.o("fiche")?.let { f ->
                json(mapOf("id" to n, "numeroDI" to n, "numeroDossier" to f["sNum_dossier"], "client" to f["sSociete"], "site" to f["sSite"]))
            } ?: texte("")
            "demande_infos_di" -> dossier(n)?.let { json(versModele(it.o("fiche"), d.o("champs_di"))) } ?: texte("")
            "enregistrer_demande_infos" -> {
                val dos = dossier(avecDi(c)) ?: return erreur500("Dossier n° ${avecDi(c)} inconnu : enregistrement refusé.")
                dos.o("fiche").putAll(versWindev(donneesDe(c), d.o("champs_di")))
                json(mapOf("statut" to "succes", "message" to "Demande d'informations enregistrée"))
            }
            "recherche_intervention" -> json(fiches.filter { f -> f.o("intervention").long("num_di") > 0 }.flatMap { f ->
                val i = f.o("intervention")
                f.l("techniciens_affectes").map { t -> linkedMapOf<String, Any?>("num_di_interne" to i["num_di"],
                    "num_dossier" to i["num_dossier_inter"], "client" to i.o("relations").o("client")["nom"], "nom_salarie" to t["nom_complet"],
                    "date_debut" to i.o("dates").s("date_heure_debut").take(8), "activite" to activites(i.o("activites"))) }
            }.filter { l -> (c.s("num_di").isEmpty() || l.s("num_di_interne") == c.s("num_di")) &&
                normaliser(c.s("num_dossier")) in normaliser(l.s("num_dossier")) && normaliser(c.s("client")) in normaliser(l.s("client")) &&
                l.s("date_debut").startsWith(c.s("date").filter(Char::isDigit)) })
            // ── Bilans ──
            "liste_bilan_colmatage" -> json(lu(n).l("bilans").map { it - "detail" })
            "visu_bilan_colmatage" -> json(dossiers.flatMap { it.l("bilans") }.firstOrNull { it.long("id_bilan") == n }?.get("detail") ?: emptyMap<String, Any>())
            "enregistrer_bilan_intervention" -> {
                val dos = dossier(avecDi(c)) ?: return erreur500("Dossier n° ${avecDi(c)} inconnu : bilan refusé.")
                val m = donneesDe(c)
                val detail = versWindev(m, d.o("champs_bilan"))
                val rx = detail.long("nUm_rx")
                val bilans = dos.l("bilans")
                val b = bilans.firstOrNull { it.long("id_bilan") == lire(m, "idBilan").let { v -> (v as? Number)?.toLong() } }
                    ?: bilans.firstOrNull { it.long("num_rx") == rx } ?: linkedMapOf<String, Any?>("id_bilan" to nouvelId()).also(bilans::add)
                b.putAll(mapOf("num_rx" to rx, "date_bilan" to lire(m, "date"), "demandeur" to lire(m, "demandeur"), "detail" to detail))
                json(mapOf("statut" to "succes", "id_bilan" to b["id_bilan"]))
            }
            "suppression_bilan_intervention" -> { lu(n).l("bilans").removeIf { it.s("num_rx") == a.getOrNull(1) }; json(mapOf("statut" to "succes")) }
            // ── Photos, bureau d'études, CCPU ──
            "photos_dossier" -> json(lu(n).l("photos").map {
                mapOf("id_photo" to it["id_photo"], "famille_photo" to it["famille_photo"], "miniature_photo" to pngBase64(96, 72, it.s("couleur")))
            })
            "affiche_photo_hd" -> json(lu(n).l("photos").firstOrNull { it.s("id_photo") == a.getOrNull(1) }
                ?.let { mapOf("photo" to pngBase64(1280, 960, it.s("couleur"))) } ?: emptyMap<String, Any>())
            "element_be" -> json(CHAMPS_BE.mapValues { (type, _) -> if (type in lu(n).docs()) pngBase64(120, 170, "e5e7eb") else "" }
                .mapKeys { CHAMPS_BE[it.key] })
            "suppression_document_be" -> { lu(n).docs().remove(a.getOrNull(1)); json(mapOf("statut" to "succes")) }
            in PDF_BE.keys -> pdfBe(n, PDF_BE.getValue(r.segments[0]))
            "recup_ndc_r0" -> pdfBe(n, "NDC_R0")
            "affiche_ccpu_dossier" -> lu(n)["ccpu"]?.let(::json) ?: texte("")
            "suppression_ccpu_tige_ecrou", "suppression_ccpu_tole" -> {
                lu(n).o("ccpu").o("ccpu").l(if (r.segments[0].endsWith("tole")) "toles" else "tiges_ecrous").removeIf { it.s("ordre") == a.getOrNull(1) }
                json(mapOf("statut" to "succes"))
            }
            // ── Attachements, journal ──
            "affiche_attachement_colmatage" -> lu(n).l("attachements").let { l ->
                json(mapOf("attachements" to l, "afficher_envoi_ponti" to l.any { it.b("est_ponticelli") }))
            }
            "affiche_pdf_attachement_colmatage" -> attachement(n, a)?.let { att ->
                val dv = devisNo(att.long("id_devis"))
                pdf("Attachement n° ${att.s("id_attachement")} - DI $n - réinjection ${att.s("reinjection_numero_dossier")}",
                    listOf("Devis n° ${att.s("id_devis")}", "") + (dv?.let(::lignesDevis) ?: emptyList()) +
                        listOf("", "Total HT : ${euros(att.n("total_ht"))}" + if (att.b("est_forfait")) " (forfait)" else ""))
            } ?: introuvable()
            "transformation_att_forfait" -> forfait(n, a, r)
            "journal_alerte_colmatage" -> json(mapOf("evenements" to lu(n).l("journal").map {
                it.filterKeys { k -> k in setOf("id_evenement", "date_enregistrement", "motif", "enregistre_par", "niveau_alerte") }
            }))
            "affiche_alerte_selectionne" -> dossiers.flatMap { it.l("journal") }.firstOrNull { it.long("id_evenement") == n }?.let { e ->
                json(mapOf("evenement" to mapOf("id_evenement" to e["id_evenement"], "date_evenement" to e.s("date_enregistrement").take(10),
                    // L'heure de l'enregistrement est portée par la dernière ligne de la description.
                    "description" to e.s("description") + "\n" + e.s("date_enregistrement").drop(11).take(5),
                    "motif" to e["motif"], "niveau_alerte" to e["niveau_alerte"], "enregistre_par" to e["enregistre_par"],
                    "traite_par" to e["traite_par"], "traite_le" to e["traite_le"],
                    "miniature_piece_jointe" to (e["piece_jointe"]?.let { pngBase64(160, 120, it.toString()) } ?: ""))))
            } ?: texte("")
            "recup_verif_di_colmatage" -> verif(dossier(n)?.o("fiche"), "verif_di")
            "recup_verif_bilan_colmatage" -> verif(lu(n).l("bilans").firstOrNull { it.s("num_rx") == a.getOrNull(1) }?.o("detail"), "verif_bilan")
            "recup_verif_attachement_colmatage" ->
                verif(lu(n).l("attachements").firstOrNull { it.s("reinjection_numero_dossier") == a.getOrNull(1) }, "verif_attachement")
            "recup_verif_annexe_colmatage" -> verif(lu(n).docs().associateWith { true }.toMutableMap(), "verif_annexes")
            // ── Débit matière, pointages ──
            "ouvre_details_debit_mat_dossier" -> lu(n)["debit_mat"]?.let(::json) ?: texte("")
            "enregistre_debit_mat_dossier" -> {
                val dos = dossier(c.long("id_dossier")) ?: return erreur500("Dossier n° ${c.s("id_dossier")} inconnu : débit matière refusé.")
                val dm = dos.o("debit_mat")
                c.l("lignes_calcul").forEach { if (it.long("id_ligne") <= 0) it["id_ligne"] = nouvelId() }
                listOf("observations_calcul_divers", "lignes_calcul", "total_fab", "petroseal").forEach { dm[it] = c[it] }
                // L'enregistrement produit le document « débit matière » du bureau d'études.
                if ("DEBIT_MATIERE" !in dos.docs()) dos.docs().add("DEBIT_MATIERE")
                json(mapOf("statut" to "succes", "message" to "Débit matière enregistré (total fab ${euros(c.n("total_fab"))})."))
            }
            "pointage_fab_dossier" -> dossier(n)?.let { dos ->
                val p = dos.l("pointages").map { it + ("duree_totale_minutes" to it.long("duree_hn_minutes") + it.long("duree_hs_minutes")) }
                json(mapOf("titre" to "Pointages FAB", "num_dossier" to dos.o("fiche")["sNum_dossier"], "pointages" to p,
                    "totaux" to listOf("duree_hn_minutes", "duree_hs_minutes", "duree_totale_minutes").associateWith { k -> p.sumOf { it.long(k) } }))
            } ?: texte("")
            // ── Devis ──
            "liste_global_devis_recherche" -> json(devis.filter { dv ->
                val tout = normaliser(listOf(dv.o("client").s("societe_devis_colmatage"), dv.o("client").s("site_devis_colma"),
                    dv.o("client").s("Demandeur"), dv.s("Dossiernumero"), dv.o("details_techniques").s("Appareil"), dv.s("num_OT")).joinToString(" "))
                (c.long("nUm_devis") <= 0 || dv.long("IDDevis") == c.long("nUm_devis")) &&
                    normaliser(c.s("sNum_ot")) in normaliser(dv.s("num_OT")) && normaliser(c.s("sInfo_global")) in tout
            }.sortedByDescending { it.long("IDDevis") }.map { dv ->
                val cl = dv.o("client"); val t = dv.o("details_techniques"); val o = dv.o("options")
                mapOf("nId_devis" to dv["IDDevis"], "sSOciete" to cl["societe_devis_colmatage"], "sSite" to cl["site_devis_colma"],
                    "dAte_devis" to iso(dv.s("DateDevis")), "sDemandeur" to cl["Demandeur"], "sNum_dossier" to dv["Dossiernumero"],
                    "sNum_appareil" to t["Appareil"], "sUnite" to t["Unite"], "rTotal_ht" to totalHt(dv), "bAttachement_signe" to o.b("ATT_signe"),
                    "bSoustraitance" to o.b("sous_traitance"), "bConcurrence" to o.b("en_concurrence"), "nBStatus" to dv["statut"])
            })
            "affiche_devis_colmatage" -> devisNo(n)?.let(::json) ?: texte("")
            "enregistrer_devis" -> {
                val id = c.long("IDDevis")
                val dv = if (id > 0) devisNo(id) ?: return erreur500("Devis n° $id inconnu : enregistrement refusé.")
                else linkedMapOf<String, Any?>("IDDevis" to devis.maxOf { it.long("IDDevis") } + 1, "Indice" to 0L, "statut" to 1L,
                    "SaisiPar" to c["ModifiePar"], "SaisiLe" to aujourdhui()).also(devis::add)
                fusionner(dv, c - "IDDevis")
                dv["devismodifiele"] = aujourdhui()
                dv.o("redacteur")["nom"] = c["ModifiePar"]
                (dv.l("lignes_devis") + dv.l("types_fuites") + dv.l("types_pieces")).forEach { if (it.long("IDLigneDevis") <= 0) it["IDLigneDevis"] = nouvelId() }
                dv.l("charges_client").forEach { if (it.long("IDligne_charge_client") <= 0) it["IDligne_charge_client"] = nouvelId() }
                json(dv + mapOf("statut" to "succes", "message" to "Devis n° ${dv.s("IDDevis")} enregistré."))
            }
            "duplique_devis" -> {
                val source = devisNo(n) ?: return erreur500("Devis n° $n inconnu : duplication refusée.")
                val copie = copie(source)
                copie.putAll(mapOf("IDDevis" to devis.maxOf { it.long("IDDevis") } + 1, "Indice" to 0L, "statut" to 1L, "SaisiPar" to a.getOrNull(1),
                    "SaisiLe" to aujourdhui(), "devismodifiele" to "", "journal_sauvegardes" to null, "historique_indices" to null))
                (copie.l("lignes_devis") + copie.l("types_fuites") + copie.l("types_pieces")).forEach { it["IDLigneDevis"] = nouvelId() }
                copie.l("charges_client").forEach { it["IDligne_charge_client"] = nouvelId() }
                copie.o("options")["ATT_signe"] = false
                devis.add(copie)
                json(mapOf("nouveau_num_devis" to copie["IDDevis"], "message" to "Devis ${copie.s("IDDevis")} créé par duplication du devis $n."))
            }
            "impression_devis_colmatage_telranex" -> devisNo(n)?.let { dv ->
                val cl = dv.o("client"); val t = dv.o("details_techniques")
                pdf("Devis n° ${dv.s("IDDevis")} indice ${dv.s("Indice")} du ${iso(dv.s("DateDevis"))}", listOf(
                    "${cl.s("societe_devis_colmatage")} - ${cl.s("site_devis_colma")}", "À l'attention de ${cl.s("civilite_devis_colma")} ${cl.s("Demandeur")}",
                    "Dossier ${dv.s("Dossiernumero")} - OT ${dv.s("num_OT")} - appareil ${t.s("Appareil")} (${t.s("Unite")})",
                    "Pression ${t.s("Pression")} bar - température ${t.s("Temperature")} °C - délais ${t.s("Delais")}", "") +
                    lignesDevis(dv) + listOf("", "Total HT : ${euros(totalHt(dv))}"))
            } ?: introuvable()
            "liste_type_fuites_pieces_charges" -> json(d["textes"])
            // ── Planning ──
            "planning_au_jour_tout_secteur" -> json(fiches.filter { f ->
                val dt = f.o("intervention").o("dates")
                a.getOrNull(0).orEmpty() in dt.s("date_heure_debut").take(8)..dt.s("date_heure_fin").take(8)
            }.map(::creneau))
            "affiche_fiche_planning" -> fiches.firstOrNull { it.o("intervention").long("id_planning_intervention") == n }
                ?.let { json(it + ("referentiels" to d.o("planning")["referentiels"])) } ?: erreur500("Fiche planning n° $n introuvable.")
            "enregistrer_fiche_planning" -> {
                val f = fiches.firstOrNull { it.o("intervention").long("id_planning_intervention") == c.long("id_planning_intervention") }
                    ?: return erreur500("Fiche planning n° ${c.s("id_planning_intervention")} introuvable : enregistrement refusé.")
                val i = f.o("intervention")
                listOf("niveau_importance", "demandeur", "descriptif_court", "activites", "types_intervention", "modifie_par").forEach { i[it] = c[it] }
                listOf("date_intervention_reelle", "date_heure_debut", "date_heure_fin", "heure_debut", "heure_fin").forEach { i.o("dates")[it] = c[it] }
                i.o("relations")["secteur"] = c["secteur"]
                val salaries = d.o("planning").o("referentiels").l("salaries_disponibles")
                f["techniciens_affectes"] = c.l("techniciens_affectes").map { t ->
                    (salaries.firstOrNull { it.long("id_salarie") == t.long("id_salarie") } ?: t) +
                        ("id_tech_planning" to t.long("id_tech_planning").takeIf { it > 0 }.let { it ?: nouvelId() })
                }.toMutableList()
                json(mapOf("statut" to "succes", "message" to "Fiche planning enregistrée."))
            }
            // ── Transport ──
            "affiche_prix_coursier" -> d.o("coursiers").let { p ->
                json(p + ("courses" to p.l("courses").map { it + ("tarif_avec_surcharge_carburant" to
                    arrondi(it.n("tarif_achat_hors_carge_carburant") * p.n("taux_surcharge"))) }))
            }
            "calcul_tarif_geodis" -> {
                val g = d.o("geodis")
                val zone = g.o("zones").entries.firstOrNull { (_, deps) -> (deps as List<*>).contains(a.getOrNull(0)?.padStart(2, '0')) }?.key ?: "defaut"
                val t = g.o("tarifs").o(zone)
                val poids = a.getOrNull(1)?.toDoubleOrNull() ?: 0.0
                texte(euros((t.n("base") + t.n("kg") * poids.coerceAtLeast(t.n("poids_mini"))) * (1 + g.n("surcharge_gazole") / 100)).removeSuffix(" €"))
            }
            else -> introuvable()
        }
    }

    // ── Dossiers : résumé de liste, états calculés ────────────────────────────────

    private fun resume(dos: Obj): Obj {
        val f = dos.o("fiche")
        val tiges = dos.o("ccpu").o("ccpu").let { it.l("tiges_ecrous") + it.l("toles") }
        val bilans = dos.l("bilans"); val atts = dos.l("attachements")
        fun avancement(vide: Boolean, complet: Boolean) = if (vide) 1 else if (complet) 3 else 2
        return linkedMapOf("numDi" to dos["di"], "numDossier" to f["sNum_dossier"], "compte" to f["sSociete"], "site" to f["sSite"],
            "dateDossier" to f.s("dAte_dossier").split('-').reversed().joinToString(""), "numAppareil" to f["sNum_appareil"],
            "unite" to f["sUnite"], "demandeur" to f["sDemandeur"], "etatDossier" to f["nEtat_dossier"],
            "etatDevis" to if (devis.any { it.long("num_di") == dos.long("di") }) 1 else 0,
            "etatNDC" to if ("NDC_R0" in dos.docs()) 1 else 0, "etatCDE" to if ("CDE_INITIALE_R0" in dos.docs()) 1 else 0,
            "etatCCPU" to avancement(tiges.isEmpty(), tiges.all { it.s("num_coulee").isNotBlank() }),
            "etatBilan" to avancement(bilans.isEmpty(), bilans.all { it.o("detail").s("signature_client").isNotBlank() }),
            "etatAtt" to avancement(atts.isEmpty(), atts.all { it.b("envoi_compta") }),
            "numRx" to (bilans.maxOfOrNull { it.long("num_rx") } ?: 0L))
    }

    /** Points de contrôle : 1 = fait, 0 = manquant, 2 = facultatif et absent. */
    private fun verif(source: Obj?, regles: String) = json(d.l(regles).mapIndexed { i, regle ->
        val v = source?.get(regle.s("champ"))
        val fait = v != null && v != false && v.toString().let { it.isNotBlank() && it != "0" && it != "0.0" }
        mapOf("ordre" to i + 1, "sDesignation" to regle["libelle"], "nValeur" to if (fait) 1 else if (regle.b("facultatif")) 2 else 0)
    })

    private fun pdfBe(di: Long?, type: String): Reponse {
        val dos = dossier(di)?.takeIf { type in it.docs() } ?: return introuvable()
        val f = dos.o("fiche")
        val entete = listOf("${f.s("sSociete")} - ${f.s("sSite")}", "Dossier ${f.s("sNum_dossier")} - appareil ${f.s("sNum_appareil")} (${f.s("sUnite")})",
            "Fluide ${f.s("sFluide")} - ${f.s("rPression_service")} bar / ${f.s("rTemperature_service")} °C", "")
        val corps = when (type) {
            "DEBIT_MATIERE" -> dos.o("debit_mat").let { dm ->
                dm.l("lignes_calcul").map { "${it.s("designation")} : ${it.s("qte")} × ${it.s("taux")} = ${euros(it.n("total_ht"))}" } +
                    listOf("", "Total fab : ${euros(dm.n("total_fab"))}", dm.s("observations_calcul_divers").replace(Regex("""\\[a-z]+\d*\s?|[{}]"""), ""))
            }
            "FEUILLE_SAISIE" -> f.filterValues { it != null && it != false && it != "" }.map { (k, v) -> "$k : $v" }
            else -> listOf("Demandeur : ${f.s("sDemandeur")}", "Observations : ${f.s("sObservations")}")
        }
        return pdf("${type.replace('_', ' ').lowercase().replaceFirstChar(Char::uppercase)} - DI $di", entete + corps)
    }

    // ── Attachements : transformation en forfait, pas à pas ───────────────────────

    private fun attachement(di: Long?, a: List<String>) =
        lu(di).l("attachements").firstOrNull { it.s("id_attachement") == a.getOrNull(1) && it.s("reinjection_numero_dossier") == a.getOrNull(2) }

    private fun forfait(di: Long?, a: List<String>, r: Requete): Reponse {
        val att = attachement(di, a) ?: return json(mapOf("statut" to "erreur", "message" to "Attachement introuvable.", "code_erreur" to "ATT_INCONNU"))
        if (att.b("est_forfait")) return json(mapOf("statut" to "aucune_modif", "message" to "L'attachement est déjà au forfait."))
        val dv = devisNo(att.long("id_devis")) ?: linkedMapOf()
        val base = att.n("total_ht")
        val pv = if (dv.o("financier").b("plus_value")) dv.o("financier").n("montant_plus_value") else 0.0
        val choix = d.o("forfait").l("etapes").map { e ->
            val v = r.param(e.s("parametre"))?.toIntOrNull() ?: return json(mapOf("statut" to "choix_requis", "message" to e["question"],
                "action_requise" to e + mapOf("parametre_attendu" to e["parametre"], "montant_base_ht" to base,
                    "montant_plus_value_ht" to pv, "montant_total_avec_pv_ht" to base + pv)))
            e to v
        }
        if (choix.any { (e, v) -> e.s("type") == "confirmation" && v == 0 }) return json(mapOf("statut" to "aucune_modif", "message" to "Transformation abandonnée."))
        val (etapeMode, mode) = choix.first()
        val montant = if (mode == 2) base + pv else base
        att["est_forfait"] = true
        att["total_ht"] = montant
        val t = dv.o("details_techniques")
        return json(mapOf("statut" to "succes", "message" to "Attachement transformé en forfait.", "resultat" to mapOf(
            "mode_applique" to etapeMode.l("options").firstOrNull { it.long("valeur") == mode.toLong() }?.get("libelle"),
            "id_devis" to att["id_devis"], "montant_ht" to montant, "designation_travaux" to (dv.l("lignes_devis").firstOrNull()?.get("LibProd") ?: ""),
            "pression_bar" to t["Pression"], "temperature" to t["Temperature"])))
    }

    // ── Devis ───────────────────────────────────────────────────────────────────

    private fun totalHt(dv: Obj): Double {
        val fin = dv.o("financier")
        val lignes = dv.l("lignes_devis").sumOf { it.n("Quantite") * it.n("PrixVente") }
        return arrondi(lignes * (1 - fin.n("pourcentage_remise") / 100) + if (fin.b("plus_value")) fin.n("montant_plus_value") else 0.0)
    }

    private fun lignesDevis(dv: Obj) = dv.l("lignes_devis").sortedBy { it.long("OrdreAffichage") }.map {
        "${it.s("Reference")}  ${it.s("LibProd")}  ${it.s("Quantite")} × ${euros(it.n("PrixVente"))} = ${euros(it.n("Quantite") * it.n("PrixVente"))}"
    }

    /** Fusion d'un corps d'enregistrement : les objets se complètent, le reste remplace. */
    @Suppress("UNCHECKED_CAST")
    private fun fusionner(cible: Obj, source: Map<String, Any?>): Unit = source.forEach { (k, v) ->
        val actuel = cible[k]
        if (v is Map<*, *> && actuel is MutableMap<*, *>) fusionner(actuel as Obj, v as Map<String, Any?>) else cible[k] = v
    }

    // ── Planning ────────────────────────────────────────────────────────────────

    private fun creneau(f: Obj): Obj {
        val i = f.o("intervention"); val dt = i.o("dates"); val rel = i.o("relations")
        return linkedMapOf("id_planning" to i["id_planning_intervention"], "titre_planning" to i["titre_genere"],
            "descriptif" to i["descriptif_court"], "categorie" to rel.o("secteur")["id"], "importance" to i["niveau_importance"],
            "date_debut" to dt.s("date_heure_debut"), "date_fin" to dt.s("date_heure_fin"), "lieu" to rel.o("site")["ville"],
            "export" to false, "imputation" to rel.o("secteur")["nom"],
            "liste_tech" to f.l("techniciens_affectes").joinToString("-") { it.s("nom_complet") },
            "bPrise_de_cote" to i.o("activites").b("prise_de_cote"))
    }

    private fun activites(a: Obj) = listOf("colmatage", "obturation", "resine", "prise_de_cote").filter { a.b(it) }.joinToString(", ")

    // ── Formulaires : champs WinDev ↔ modèle du programme ──────────────────────────

    @Suppress("UNCHECKED_CAST")
    private fun donneesDe(c: Obj): Obj = (c.entries.firstOrNull { cle(it.key) == "donnees" }?.value as? Obj) ?: linkedMapOf()
    private fun avecDi(c: Obj): Long? = c.entries.firstOrNull { cle(it.key) == "numdi" }?.value?.toString()?.toLongOrNull()

    /** Les clés du modèle sont comparées sans casse ni « _ » (camelCase ou snake_case). */
    private fun cle(k: Any?) = k.toString().lowercase().replace("_", "")

    /** Valeur au chemin « a.b.0 » ; « chemin=VALEUR » / « chemin!=VALEUR » donnent un booléen (champ absent = défaut). */
    private fun lire(o: Any?, chemin: String): Any? {
        if ("!=" in chemin) return lire(o, chemin.replace("!=", "=")) != true
        val (c, attendu) = chemin.split('=').let { it[0] to it.getOrNull(1) }
        val v = c.split('.').fold(o) { acc, seg ->
            when (acc) {
                is Map<*, *> -> acc.entries.firstOrNull { cle(it.key) == cle(seg) }?.value
                is List<*> -> acc.getOrNull(seg.toInt())
                else -> null
            }
        }
        return if (attendu == null) v else v?.toString() == attendu
    }

    private fun versWindev(m: Obj, champs: Obj): Obj = champs.mapValuesTo(linkedMapOf()) { (k, chemin) ->
        val v = lire(m, chemin.toString())
        if (k == "nCivilite") (if (v == "Mme") 2L else 1L) else v
    }

    @Suppress("UNCHECKED_CAST")
    private fun versModele(f: Obj, champs: Obj): Obj = linkedMapOf<String, Any?>().also { m ->
        champs.forEach { (k, chemin) ->
            val (c, attendu) = "$chemin".replace("!=", "=").split('=').let { it[0] to it.getOrNull(1)?.takeIf { "!=" !in "$chemin" } }
            val v = if (k == "nCivilite") (if (f.long(k) == 2L) "Mme" else "M.") else f[k] ?: return@forEach
            if (attendu != null && v != true) return@forEach
            val segs = c.split('.')
            val index = segs.last().toIntOrNull()
            val parent = segs.dropLast(if (index != null) 2 else 1).fold(m as Obj) { acc, s -> acc.o(s) }
            if (index == null) parent[segs.last()] = attendu ?: v
            else (parent.getOrPut(segs[segs.size - 2]) { mutableListOf<Any?>() } as MutableList<Any?>).apply {
                while (size <= index) add("")
                set(index, v)
            }
        }
    }

    private companion object {
        val COMPTEURS = listOf("nBre_encours", "nDossiereannule", "nBre_termine", "nBre_verif_qualite", "nBre_aclasser",
            "nBre_Attente_retour", "nBre_bonpourenvoi", "nBre_reinjection")
        val CHAMPS_BE = mapOf("DEVIS_INITIAL" to "img_devis", "FEUILLE_SAISIE" to "img_fs", "NDC_R0" to "img_ndc",
            "DEBIT_MATIERE" to "img_debit_mat", "PLAN_FAB" to "img_plan_fab", "CDE_INITIALE_R0" to "img_cde_r0",
            "MODE_OPERATOIRE" to "img_mode_op", "POINTAGE_JUSTIF_CLIENT" to "img_justif", "PV_RESSUAGE" to "img_pv_ressuage")
        val PDF_BE = mapOf("affiche_pdf_debit_mat" to "DEBIT_MATIERE", "affiche_pdf_commande_r0" to "CDE_INITIALE_R0",
            "affiche_plan_de_fab" to "PLAN_FAB", "affiche_justif_client" to "POINTAGE_JUSTIF_CLIENT", "affiche_pdf_ressuage" to "PV_RESSUAGE",
            "affiche_pdf_mode_op" to "MODE_OPERATOIRE", "affiche_pdf_feuille_de_saisie" to "FEUILLE_SAISIE")

        fun arrondi(v: Double) = (v * 100).roundToLong() / 100.0
        fun euros(v: Double) = "%.2f €".format(java.util.Locale.FRANCE, v).replace('\u202f', ' ').replace('\u00a0', ' ')
        /** aaaammjj → aaaa-mm-jj. */
        fun iso(s: String) = if (s.length == 8) "${s.take(4)}-${s.substring(4, 6)}-${s.drop(6)}" else s
    }
}
