/*
 * Renders a DI's manufacturing-cost sheet as PDF bytes by drawing every text, rectangle and rule
 * directly on a SimplePdf. build moves one vertical cursor, y, down the page, growing downward.
 * Before each block is drawn, place checks whether its height still fits above BAS; if not, it
 * opens a new page, draws the footer and resets y. The local helpers share that cursor and the
 * page counter, so they must be called in drawing order. montant formats amounts, and couper
 * word-wraps text to a measured width for paragraphe.
 */
package com.quaneza.telranex2.web.dossier.onglets

import com.quaneza.atelierpresto.printing.SimplePdf
import com.quaneza.telranex2.model.DetailsDebitMatiere
import com.quaneza.telranex2.model.DossierEntete
import com.quaneza.telranex2.model.LigneCoutFab
import com.quaneza.telranex2.web.components.dateHeureLocale
import com.quaneza.telranex2.web.components.formatDecimal
import com.quaneza.telranex2.web.components.formatMonetaire

/**
 * Construction en Kotlin pur du PDF « Calcul coût de fabrication » : tableau multi-pages,
 * codé à la main via [SimplePdf].
 */
object CalculCoutFabPdf {

    private const val ENCRE = 0x1F2937
    private const val GRIS = 0x6B7280
    private const val BORDURE = 0xD1D5DB
    private const val FOND = 0xF3F4F6
    private const val PRIMAIRE = 0x4f46e5
    private const val TURQUOISE = 0x0f766e
    private const val TURQUOISE_DOUX = 0xccfbf1
    private const val ROUGE = 0xdc2626
    private const val ROUGE_DOUX = 0xfee2e2

    /**
     * Serves both as the left and right margin and as the y where content starts on every new
     * page.
     */
    private const val MARGE = 40f
    /**
     * Lowest y that content may reach; the footer is drawn below it, at 815 and 827.
     */
    private const val BAS = 800f

    /**
     * maintenantMs comes from the caller, so the edition date printed in the banner is fixed by it
     * rather than read here. The DI number from the header wins over numeroDi when the header is
     * present.
     */
    fun build(d: DetailsDebitMatiere, entete: DossierEntete?, numeroDi: String, maintenantMs: Long): ByteArray {
        val pdf = SimplePdf()
        val l = pdf.pageWidth - 2 * MARGE
        val droite = pdf.pageWidth - MARGE
        val di = entete?.numeroDI?.toString() ?: numeroDi
        val edition = "Édité le ${dateHeureLocale(maintenantMs)}"
        var page = 0
        var y = 0f

        fun piedDePage() {
            pdf.line(MARGE, 815f, droite, 815f, BORDURE)
            pdf.text(MARGE, 827f, "Entreprise Exemple — Calcul coût de fabrication — DI N° $di", 8f, color = GRIS)
            // align = 1 : texte aligné à droite sur x
            pdf.text(droite, 827f, "Page $page", 8f, color = GRIS, align = 1)
        }

        // page is incremented before piedDePage runs, so the footer shows the new page number; the
        // footer is drawn as soon as each page opens.
        fun nouvellePage() {
            pdf.newPage(); page++
            piedDePage()
            y = MARGE
        }

        // Returns true only when a page break happened, so callers such as the table can redraw
        // their header. For example, at y = 790 a row of 18 gives 808 > 800, so a new page starts
        // and y goes back to 40.
        fun place(hauteur: Float): Boolean {
            if (y + hauteur <= BAS) return false
            nouvellePage(); return true
        }

        fun titreSection(titre: String) {
            // Reserving 40 before using 36 (14 of spacing plus 22 of title) keeps a title from
            // being drawn past BAS.
            place(40f); y += 14f
            pdf.fillRect(MARGE, y, 3f, 14f, TURQUOISE)
            pdf.text(MARGE + 9f, y + 11f, titre, 11.5f, true, color = ENCRE)
            y += 22f
        }

        fun paragraphe(texte: String, x: Float, colonne: Float, taille: Float = 9.5f) {
            // Carriage returns are dropped and each source line is wrapped on its own, so blank
            // lines in the text are kept as empty 13-point lines.
            texte.replace("\r", "").split('\n')
                .flatMap { couper(pdf, it, colonne, taille) }
                .forEach {
                    place(13f)
                    pdf.text(x, y + 10f, it, taille, color = ENCRE)
                    y += 13f
                }
        }

        // --- En-tête (bandeau violet + fiche d'identification) -------------------------------
        nouvellePage()

        // The banner is drawn without place because it always starts at the top of the first page.
        pdf.fillRect(MARGE, y, l, 46f, PRIMAIRE)
        pdf.text(MARGE + 14f, y + 21f, "Calcul coût de fabrication", 17f, true, color = 0xFFFFFF)
        pdf.text(MARGE + 14f, y + 36f, "Visu débit matière", 9.5f, color = 0xe0e7ff)
        pdf.text(droite - 14f, y + 21f, "DI N° $di", 13f, true, color = 0xFFFFFF,
            align = 1)
        pdf.text(droite - 14f, y + 36f, edition, 8.5f, color = 0xe0e7ff, align = 1)
        y += 46f + 12f

        val infos = listOf(
            "N° de DI" to di,
            "N° de dossier" to (entete?.numeroDossier ?: ""),
            "Client" to (entete?.client ?: ""),
            "Site" to (entete?.site ?: ""),
        )
        val col = l / 2
        pdf.fillRect(MARGE, y, l, 44f, FOND)
        infos.forEachIndexed { i, (k, v) ->
            val x = MARGE + 12f + (i % 2) * col
            val yy = y + 17f + (i / 2) * 18f
            pdf.text(x, yy, k, 8.5f, color = GRIS)
            pdf.text(x + 72f, yy, pdf.fit(v.ifBlank { "—" }, col - 96f, 10f, gras = true), 10f, true, color = ENCRE)
        }
        y += 44f + 10f

        // --- Prix max acier ------------------------------------------------------------------
        pdf.fillRect(MARGE, y, l, 28f, ROUGE_DOUX)
        pdf.fillRect(MARGE, y, 3f, 28f, ROUGE)
        pdf.text(MARGE + 12f, y + 18f, "Prix de vente moyen de l'acier à ne pas dépasser", 10f, true, color = ENCRE)
        pdf.text(droite - 12f, y + 19f, montant(d.prixMaxAcier), 13f, true, color = ROUGE,
            align = 1)
        y += 28f + 6f

        // --- Calcul coût fab (tableau) -------------------------------------------------------
        titreSection("Calcul coût fab.")
        // Qté, Taux and Total HT are right-aligned, so these x values are the right edges of their
        // columns, at 62 %, 80 % and nearly 100 % of the width.
        val xQte = MARGE + l * 0.62f
        val xTaux = MARGE + l * 0.80f
        val xTotal = droite - 8f

        fun enteteTableau() {
            pdf.fillRect(MARGE, y, l, 20f, PRIMAIRE)
            pdf.text(MARGE + 8f, y + 13.5f, "Désignation", 9f, true, color = 0xFFFFFF)
            pdf.text(xQte, y + 13.5f, "Qté", 9f, true, color = 0xFFFFFF, align = 1)
            pdf.text(xTaux, y + 13.5f, "Taux", 9f, true, color = 0xFFFFFF, align = 1)
            pdf.text(xTotal, y + 13.5f, "Total HT", 9f, true, color = 0xFFFFFF, align = 1)
            y += 20f
        }

        enteteTableau()
        if (d.lignes.isEmpty()) {
            pdf.text(MARGE + 8f, y + 14f, "Aucune ligne de calcul.", 9.5f, color = GRIS)
            y += 20f
        }
        d.lignes.forEachIndexed { i, lg ->
            if (place(18f)) enteteTableau()
            // Odd rows get a shaded background, giving alternating stripes.
            if (i % 2 == 1) pdf.fillRect(MARGE, y, l, 18f, FOND)
            pdf.text(MARGE + 8f, y + 12.5f, pdf.fit(lg.designation, xQte - MARGE - 70f, 9.5f), 9.5f, color = ENCRE)
            pdf.text(xQte, y + 12.5f, lg.quantite?.let { formatDecimal(it, 2) } ?: "", 9.5f,
                color = ENCRE, align = 1)
            pdf.text(xTaux, y + 12.5f, montant(lg.taux, ""), 9.5f, color = ENCRE,
                align = 1)
            pdf.text(xTotal, y + 12.5f, montant(lg.totalHt), 9.5f, true, color = ENCRE,
                align = 1)
            y += 18f
        }
        pdf.line(MARGE, y, droite, y, BORDURE)

        // Total fab
        place(32f)
        y += 6f
        pdf.fillRect(droite - 170f, y, 170f, 24f, TURQUOISE_DOUX)
        pdf.text(droite - 162f, y + 16f, "Total fab", 10.5f, true, color = ENCRE)
        pdf.text(xTotal, y + 16.5f, montant(d.totalFab), 12f, true, color = TURQUOISE,
            align = 1)
        y += 24f + 6f

        // --- Détails prix Petroseal ----------------------------------------------------------
        titreSection("Détails prix Petroseal")
        val champs = listOf(
            "Étude HN" to d.etudeHn,
            "Étude HS" to d.etudeHs,
            "Volume pâtes" to (d.volumePates?.let { formatDecimal(it, 2) } ?: ""),
            "Robinets 1/2" to (d.robinets12?.toString() ?: ""),
            "Robinets 1/4" to (d.robinets14?.toString() ?: ""),
            "Prix spé" to montant(d.prixSpe, ""),
            "Prix fab HN" to montant(d.prixFabHn, ""),
            "Prix fab HS" to montant(d.prixFabHs, ""),
            "Prix fab urg." to montant(d.prixFabUrg, ""),
            "Délais fab HN" to d.delaisFabHn,
            "Délais fab HS" to d.delaisFabHs,
        )
        val col3 = l / 3
        // The eleven fields give four rows of three columns; the last row holds only two.
        champs.chunked(3).forEach { ligne ->
            place(30f)
            ligne.forEachIndexed { i, (k, v) ->
                val x = MARGE + i * col3
                pdf.text(x, y + 9f, k, 8f, color = GRIS)
                pdf.text(x, y + 22f, pdf.fit(v.ifBlank { "—" }, col3 - 12f, 10f, gras = true), 10f, true,
                    color = ENCRE)
            }
            y += 30f
        }
        if (d.commentaires.isNotBlank()) {
            // Reserves room for the label and at least the first comment line (2 + 13 + 13 = 28)
            // so the label is never left alone at the bottom of a page.
            place(30f)
            y += 2f
            pdf.text(MARGE, y + 9f, "Commentaires", 8f, color = GRIS)
            y += 13f
            paragraphe(d.commentaires, MARGE, l)
        }

        // --- Delta -----------------------------------------------------------------------------
        titreSection("Delta si fab réalisée")
        place(26f)
        val deltas = listOf(
            "Total heures HN au crédit / débit" to d.deltaHn,
            "Total heures HS au crédit / débit" to d.deltaHs,
        )
        // Two shaded boxes sit side by side, one per half-width column, with each value
        // right-aligned 16 points before the column's end.
        deltas.forEachIndexed { i, (k, v) ->
            val x = MARGE + i * col
            pdf.fillRect(x, y, col - 8f, 22f, FOND)
            pdf.text(x + 8f, y + 14.5f, k, 9f, color = GRIS)
            pdf.text(x + col - 16f, y + 15f, v.ifBlank { "—" }, 10.5f, true, color = ENCRE,
                align = 1)
        }
        y += 22f + 4f

        // --- Observations / Calcul / Divers ------------------------------------------------
        titreSection("Observations / Calcul / Divers")
        if (d.observations.isBlank()) {
            pdf.text(MARGE, y + 10f, "—", 9.5f, color = GRIS)
            y += 14f
        } else {
            paragraphe(d.observations, MARGE, l)
        }

        return pdf.build()
    }

    /**
     * A null amount gives vide, which is a dash by default or an empty string for table cells. Any
     * narrow no-break space (U+202F) in the formatted amount becomes an ordinary space.
     */
    private fun montant(v: Double?, vide: String = "—"): String =
        v?.let { formatMonetaire(it).replace('\u202F', ' ') } ?: vide

    /**
     * Greedy word wrap: words are added to the current line while the measured width stays within
     * largeur. An empty input returns one empty line so paragraph spacing is kept.
     */
    private fun couper(pdf: SimplePdf, ligne: String, largeur: Float, taille: Float): List<String> {
        if (ligne.isEmpty()) return listOf("")
        val res = mutableListOf<String>()
        var courante = ""
        for (mot in ligne.split(' ')) {
            val essai = if (courante.isEmpty()) mot else "$courante $mot"
            if (pdf.textWidth(essai, taille) <= largeur) {
                courante = essai
            } else {
                if (courante.isNotEmpty()) res += courante
                var reste = mot
                // A word wider than the column is cut into the longest prefixes that fit. If the
                // width holds five characters, "abcdefghijkl" yields "abcde" and "fghij", and "kl"
                // starts the next line.
                while (pdf.textWidth(reste, taille) > largeur) {
                    var n = reste.length
                    // Stopping at n > 1 always takes at least one character, so the loop keeps
                    // shrinking reste even when a single character is wider than the column.
                    while (n > 1 && pdf.textWidth(reste.take(n), taille) > largeur) n--
                    res += reste.take(n)
                    reste = reste.drop(n)
                }
                courante = reste
            }
        }
        // The last partial line is always added, even when it is empty.
        res += courante
        return res
    }
}
