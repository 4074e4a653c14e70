/*
 * Builds the "Comptabilité" quote PDF from a Devis and returns its bytes. The drawing runs twice:
 * the first pass only counts pages, and the second repeats the same layout so the page stamps can
 * show the real total. Inside dessiner, local helpers share the SimplePdf, the page counter and a
 * y cursor that grows downward. Callers check room with place(h) before drawing. When a block does
 * not fit, place starts a new page and resets y, and the quote-line table then redraws its header.
 */
package com.quaneza.telranex2.web.dossier.onglets

import com.quaneza.atelierpresto.printing.SimplePdf
import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.web.components.formatDecimal
import com.quaneza.telranex2.web.components.formatMonetaire

/**
 * Génération PDF du **devis « Comptabilité »**.
 *
 * ### Contenu
 *  - En-tête « DÉTAILS DEVIS » (N° en rouge, date du devis en face), deux blocs en cadre
 *    (Devis N° · indice / client), références du dossier, unité / appareil / délais,
 *    travaux à exécuter, chiffrage (en-têtes Désignation · Prix UHT · Quantité · Total HT,
 *    une ligne par ligne de chiffrage), charges client, remise, MONTANT TOTAL HT EN EURO,
 *    ligne d'IMPUTATION + RÉDACTEUR.
 *  - **Numérotation à deux passes** : un premier rendu compte les pages, un second les
 *    numérote « Page : n/N ».
 */
object DevisComptaPdf {

    /**
     * Used as the side margins and as the starting y of each new page.
     */
    private const val MARGE = 40f
    private const val BAS = 790f   // limite basse avant saut de page
    private const val NOIR = 0x111111
    private const val GRIS = 0x555555
    private const val GRIS_FILET = 0xBDBDBD
    private const val GRIS_ENTETE = 0xD9D9D9
    private const val GRIS_LIGNE = 0xF0F0F0
    private const val ROUGE = 0xE53935

    /** Rend le devis en deux passes pour connaître le nombre total de pages. */
    fun build(d: Devis): ByteArray {
        // The first pass prints "?" as the page total and keeps only the page count. The layout
        // does not depend on the total, so both passes break pages at the same places.
        val pages = dessiner(d, null).second
        return dessiner(d, pages).first.build()
    }

    /** La mise en forme retourne le [SimplePdf] et le total de pages. */
    private fun dessiner(d: Devis, totalPages: Int?): Pair<SimplePdf, Int> {
        val pdf = SimplePdf()
        // These are the right edge and the usable width between the two margins, and every column
        // is derived from them.
        val droite = pdf.pageWidth - MARGE
        val largeur = droite - MARGE
        var page = 0
        var y = 0f

        fun nouvellePage() {
            pdf.newPage()
            // The stamp sits at a fixed y of 818, below the BAS limit of 790, so flowed content
            // never overlaps it.
            page++
            pdf.text(droite, 818f, "Page : ${page}/${totalPages ?: "?"}", 8.5f, color = NOIR, align = 1)
            y = MARGE
        }

        /** Saut de page si `h` points ne tiennent plus au-dessus de [BAS] ; renvoie vrai en cas de saut. */
        fun place(h: Float): Boolean {
            // For example, with y = 780 and h = 14, the sum 794 exceeds 790, so a new page starts
            // and y becomes 40. Returning true lets the table loop redraw its header.
            if (y + h <= BAS) return false
            nouvellePage()
            return true
        }

        /** En-tête du tableau « Désignation · Prix UHT · Quantité · Total HT » (redessiné après un saut de page). */
        fun enteteTableau(lDesignation: Float, xPrix: Float, xQte: Float) {
            pdf.fillRect(MARGE, y, largeur, 20f, GRIS_ENTETE)
            val titreDesignation = "Désignation"
            // Only "Désignation" is centred within its column; the other three headings are
            // aligned on their x with align = 1, the same way the right-edge page stamp is.
            pdf.text(MARGE + lDesignation / 2f - pdf.textWidth(titreDesignation, 10f, bold = true) / 2f,
                y + 14f, titreDesignation, 10f, bold = true, color = NOIR)
            pdf.text(xPrix, y + 14f, "Prix UHT", 10f, bold = true, color = NOIR, align = 1)
            pdf.text(xQte, y + 14f, "Quantité", 10f, bold = true, color = NOIR, align = 1)
            pdf.text(droite - 4f, y + 14f, "Total HT", 10f, bold = true, color = NOIR, align = 1)
            // Moving past the 20-point band means the first row starts right under the header.
            y += 20f
        }

        // ───────────────────────── PAGE 1 ─────────────────────────
        nouvellePage()

        // ── En-tête « DÉTAILS DEVIS » (titre souligné · N° rouge · date en face) ──
        souligne(pdf, MARGE, y + 14f, "DÉTAILS DEVIS", 14f)
        // The number begins 12 points after the measured width of the bold title, at the same
        // 14-point size.
        val xNumero = MARGE + pdf.textWidth("DÉTAILS DEVIS", 14f, bold = true) + 12f
        pdf.text(xNumero, y + 14f, d.numero.ifBlank { "—" }, 14f, bold = true, color = ROUGE)
        val date = dateFr(d.date)
        // dateFr returns an empty date unchanged, so a missing date hides the whole "DEVIS
        // EFFECTUÉ LE" label.
        if (date.isNotEmpty()) {
            pdf.text(droite, y + 14f, "DEVIS EFFECTUÉ LE $date", 14f, bold = true, color = NOIR, align = 1)
        }
        y += 28f
        pdf.line(MARGE, y, droite, y, GRIS_FILET, 0.6f)
        y += 10f

        // ── Blocs gauche (Devis N° · indice) et droite (client), côte à côte ──
        val xDroite = MARGE + largeur * 0.42f
        // The right block starts at 42% of the width while the left frame is 38% wide, which
        // leaves a gap of 4% of the width between them.
        val lDroite = droite - xDroite
        // Both blocks hang from this y. They are not guarded by place because the page has just
        // started.
        val haut = y
        cadre(pdf, MARGE, haut, largeur * 0.38f, 46f, 1.4f)
        souligne(pdf, MARGE + 16f, haut + 18f, "Devis N°", 12f)
        souligne(pdf, MARGE + 16f, haut + 36f, d.numero, 12f)
        souligne(pdf, MARGE + 120f, haut + 18f, "Indice", 12f)
        souligne(pdf, MARGE + 120f, haut + 36f, d.indice.toString(), 12f)

        val demandeur = listOf(d.civilite, d.demandeur).filter { it.isNotBlank() }.joinToString(" ")
        val client = listOf(
            "Nom" to d.societe,
            "Site" to d.site,
            "Email" to d.email,
            "Demandeur" to if (d.demandeur.isBlank()) "" else demandeur,
        )
        // Four rows at 22 points plus 6 gives a 94-point frame.
        val hClient = client.size * 22f + 6f
        cadre(pdf, xDroite, haut, lDroite, hClient)
        client.forEachIndexed { i, (libelle, valeur) ->
            val yLigne = haut + 17f + i * 22f
            pdf.text(xDroite + 8f, yLigne, libelle, 9f, bold = true, color = NOIR)
            // The value starts 6 points after the bold label's width (14 − 8) and is fitted to the
            // space left before the right border.
            val x = xDroite + 14f + pdf.textWidth(libelle, 9f, bold = true)
            pdf.text(x, yLigne, pdf.fit(valeur, droite - x - 8f, 9f), 9f, color = NOIR)
        }

        // ── Références du dossier (colonne gauche) et appareil (colonne droite) ──
        val gaucheInfos = buildList {
            // Only the V/Réf., Dossier, Pression and Température labels always appear, even when
            // empty. OT and contrat are skipped when blank.
            add(("V/Réf." + if (d.vRef.isNotBlank()) " : ${d.vRef}" else ""))
            add("Dossier N° : ${d.numeroDossier}")
            if (d.numeroOt.isNotBlank()) add("N° OT : ${d.numeroOt}")
            if (d.numeroContrat.isNotBlank()) add("N° contrat : ${d.numeroContrat}")
            add("Pression : " + (d.pression?.let { "${nombre(it)} bar" } ?: ""))
            add("Température : " + (d.temperature?.let { "${nombre(it)} °C" } ?: ""))
        }
        // The left column starts 22 points below the 46-point left frame; the right column starts
        // 22 points below the client frame.
        var yg = haut + 46f + 22f
        gaucheInfos.forEach { texte ->
            pdf.text(MARGE + 4f, yg, pdf.fit(texte, xDroite - MARGE - 12f, 11f), 11f, color = NOIR)
            yg += 24f
        }
        val droiteInfos = buildList {
            add("Unité : ${d.unite}")
            add("Référence de l'appareil : ${d.appareil}")
            val delais = listOf(d.delaisType, d.delais).filter { it.isNotBlank() }.joinToString(" ")
            if (delais.isNotBlank()) add("Délais : $delais")
        }
        var yd = haut + hClient + 22f
        droiteInfos.forEach { texte ->
            pdf.text(xDroite + 4f, yd, pdf.fit(texte, lDroite - 8f, 11f), 11f, color = NOIR)
            yd += 24f
        }
        // The page continues under the lower column. For example, with six items the left column
        // ends at haut + 68 + 144 = haut + 212. With three items the right column ends at haut +
        // 116 + 72 = haut + 188, so y becomes haut + 218. Neither column is checked by place.
        y = maxOf(yg, yd) + 6f

        // ── Travaux à exécuter ──
        val travaux = (d.typesFuites + d.typesPieces).map { it.texte.trim() }.filter { it.isNotEmpty() }
        val xTexte = MARGE + 8f
        val lTexte = largeur - 16f
        // Reserving 40 points keeps the heading from being stranded alone at the bottom of a page.
        place(40f)
        souligne(pdf, xTexte, y + 12f, "Travaux à exécuter :", 10.5f)
        y += 20f
        if (travaux.isEmpty()) {
            pdf.text(xTexte, y + 10f, "—", 10f, color = GRIS)
            y += 16f
        }
        travaux.forEach { texte ->
            couperTexte(pdf, texte, lTexte, 10f, bold = false).forEach { ligne ->
                place(14f)
                pdf.text(xTexte, y + 10f, ligne, 10f, color = NOIR)
                y += 14f
            }
            y += 3f
        }
        y += 14f

        // ── Chiffrage du travail : Désignation · Prix UHT · Quantité · Total HT ──
        val xPrix = MARGE + largeur * 0.72f
        val xQte = MARGE + largeur * 0.86f
        val lDesignation = largeur * 0.62f
        // The 44 points cover the 20-point header plus room for a first row.
        place(44f)
        enteteTableau(lDesignation, xPrix, xQte)
        if (d.lignes.isEmpty()) {
            pdf.text(MARGE + 4f, y + 13f, "Aucune ligne de chiffrage.", 9.5f, color = GRIS)
            y += 18f
        }
        d.lignes.forEachIndexed { index, ligne ->
            val lignesD = couperTexte(pdf, ligne.designation.trim(), lDesignation, 9.5f, bold = false)
            // A row is 6 points of padding plus 12 points per wrapped line, so a three-line
            // designation takes 42 points.
            val h = 6f + lignesD.size * 12f
            if (place(h)) enteteTableau(lDesignation, xPrix, xQte)
            // Zebra striping follows the row index, not the position on the page, so a row after a
            // page break keeps its shading.
            if (index % 2 == 0) pdf.fillRect(MARGE, y, largeur, h, GRIS_LIGNE)
            lignesD.forEachIndexed { i, l ->
                pdf.text(MARGE + 4f, y + 12f + i * 12f, l, 9.5f, color = NOIR)
            }
            // Only the unit price gets thousands grouping. A null price or quantity leaves its
            // cell empty.
            val prix = ligne.prixVente?.let { milliers(formatDecimal(it, 2)) } ?: ""
            pdf.text(xPrix, y + 12f, prix, 9.5f, color = NOIR, align = 1)
            val qte = ligne.quantite?.let { formatDecimal(it, 2) } ?: ""
            pdf.text(xQte, y + 12f, qte, 9.5f, color = NOIR, align = 1)
            pdf.text(droite - 4f, y + 12f, montant(ligne.totalHt), 9.5f, color = NOIR, align = 1)
            y += h
        }
        y += 16f

        // ── Charges à la charge du client, en gras ──
        val chargesTextes = d.chargesClient.map { it.texte.trim() }.filter { it.isNotEmpty() }
        chargesTextes.forEach { texte ->
            couperTexte(pdf, texte, lTexte, 10f, bold = true).forEach { ligne ->
                place(14f)
                pdf.text(xTexte, y + 10f, ligne, 10f, bold = true, color = NOIR)
                y += 14f
            }
            y += 3f
        }
        y += 18f

        // ── Remise, montant total HT en euro ──
        place(70f)
        val remise = d.remiseGlobale ?: 0.0
        pdf.text(MARGE + 8f, y + 16f, "REMISE DE :", 10.5f, bold = true, color = NOIR)
        // This x is absolute rather than relative to MARGE. A null discount is shown as 0 %.
        pdf.text(175f, y + 16f, "${nombre(remise)} %", 10.5f, bold = true, color = ROUGE, align = 1)
        val xTotal = MARGE + largeur * 0.32f
        cadre(pdf, xTotal, y, droite - xTotal, 30f, 1.4f)
        pdf.text(xTotal + 20f, y + 20f, "MONTANT TOTAL HT EN EURO :", 11.5f, bold = true, color = NOIR)
        pdf.text(droite - 12f, y + 20f, montant(d.totalRemise), 11.5f, bold = true, color = NOIR, align = 1)
        y += 30f
        val mo = d.totalMo
        val fo = d.totalFo
        val details = buildList {
            // Each detail appears only when it is non-zero, and all of them are joined on one
            // right-aligned grey line.
            if (remise != 0.0) add("Total HT avant remise : ${montant(d.totalHt)}")
            if (mo != null && mo != 0.0) add("dont MO : ${montant(mo)}")
            if (fo != null && fo != 0.0) add("dont FO : ${montant(fo)}")
        }
        if (details.isNotEmpty()) {
            pdf.text(droite - 4f, y + 13f, details.joinToString("   —   "), 9f, color = GRIS, align = 1)
            y += 16f
        }
        y += 36f

        // ── Ligne d'imputation + rédacteur ──
        place(24f)
        pdf.text(MARGE + 2f, y + 12f, "IMPUTATION :", 10.5f, bold = true, color = NOIR)
        // The imputation is fitted to the left column so it stops before the RÉDACTEUR label.
        pdf.text(MARGE + 92f, y + 12f, pdf.fit(d.imputation, xDroite - MARGE - 100f, 11f), 11f, color = ROUGE)
        val xRedacteur = xDroite + 10f
        pdf.text(xRedacteur, y + 12f, "RÉDACTEUR:", 10.5f, bold = true, color = NOIR)
        pdf.text(xRedacteur + 80f, y + 12f, pdf.fit(d.redacteur, droite - xDroite - 96f, 11f), 11f, color = NOIR)

        // page is the number of the last page drawn, which is the page total used by the second
        // pass.
        return pdf to page
    }

    /** « AAAA-MM-JJ » → « JJ/MM/AAAA » (format affiché sur le devis). */
    private fun dateFr(iso: String): String {
        // Any input that does not split into exactly three parts, including an empty string, is
        // returned as it is.
        val p = iso.split('-')
        return if (p.size == 3) "${p[2]}/${p[1]}/${p[0]}" else iso
    }

    /** Nombre sans zéros de fin (`75` au lieu de `75,00`) : remise, pression, température. */
    private fun nombre(v: Double): String = formatDecimal(v, 2).trimEnd('0').trimEnd(',')

    /** Groupe la partie entière par milliers, séparés par une espace. */
    private fun milliers(texte: String): String {
        val signe = if (texte.startsWith("-")) "-" else ""
        // Input without a comma leaves dec null, and no decimal part is added back.
        val (entier, dec) = texte.removePrefix("-").split(',')
            .let { it[0] to it.getOrNull(1) }
        // Reversing twice groups from the right. For example, "1234567" reversed is "7654321",
        // chunked into "765 432 1", which reverses to "1 234 567". So "-1234567,50" gives "-1 234
        // 567,50".
        val groupes = entier.reversed().chunked(3).joinToString(" ").reversed()
        return signe + groupes + if (dec != null) ",$dec" else ""
    }

    /** Montant formaté, l'espace fine insécable étant ramenée à une espace simple. */
    private fun montant(v: Double): String = formatMonetaire(v).replace('\u202F', ' ')

    /** Coupe un texte multi-ligne (`\n`) : chaque ligne est ramenée à la largeur [largeur]
     *  au mot près, un mot trop long étant lui-même coupé ; les sauts saisis sont conservés. */
    private fun couperTexte(pdf: SimplePdf, texte: String, largeur: Float, taille: Float, bold: Boolean): List<String> =
        texte.replace("\r", "").split('\n').flatMap { ligne ->
            if (ligne.isEmpty()) return@flatMap listOf("")
            val res = mutableListOf<String>()
            var courante = ""
            for (mot in ligne.split(' ')) {
                val essai = if (courante.isEmpty()) mot else "$courante $mot"
                // Words are added greedily while the trial line still fits the width.
                if (pdf.textWidth(essai, taille, bold) <= largeur) {
                    courante = essai
                    continue
                }
                // The full line is flushed, and the word that did not fit starts the next line.
                if (courante.isNotEmpty()) res.add(courante)
                var reste = mot
                while (pdf.textWidth(reste, taille, bold) > largeur && reste.length > 1) {
                    var n = reste.length
                    // This takes the longest prefix that fits, but at least one character, so the
                    // loop always progresses even if a single glyph is wider than the column.
                    while (n > 1 && pdf.textWidth(reste.take(n), taille, bold) > largeur) n--
                    res.add(reste.take(n))
                    reste = reste.drop(n)
                }
                // Whatever is left of the word opens the next line and can be joined by the
                // following words.
                courante = reste
            }
            // The last line in progress is always appended, even when it is empty.
            res + courante
        }

    /** Titre souligné. */
    private fun souligne(pdf: SimplePdf, x: Float, y: Float, texte: String, taille: Float, rgb: Int = NOIR) {
        pdf.text(x, y, texte, taille, bold = true, color = rgb)
        // The underline is drawn 2 points below the baseline and is measured in bold, so it
        // matches the bold text drawn just above.
        pdf.line(x, y + 2f, x + pdf.textWidth(texte, taille, bold = true), y + 2f, rgb, 0.8f)
    }

    /** Cadre rectangulaire noir. */
    private fun cadre(pdf: SimplePdf, x: Float, y: Float, w: Float, h: Float, epaisseur: Float = 1f) {
        // The frame is drawn as four strokes with a shared thickness of 1 point unless a caller
        // passes another value.
        pdf.line(x, y, x + w, y, NOIR, epaisseur)
        pdf.line(x + w, y, x + w, y + h, NOIR, epaisseur)
        pdf.line(x + w, y + h, x, y + h, NOIR, epaisseur)
        pdf.line(x, y + h, x, y, NOIR, epaisseur)
    }
}
