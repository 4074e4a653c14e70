// Stand-in for the maker's small PDF writer, drawn
// through Apache PDFBox. A4 pages, coordinates in points from the top-left corner (y grows
// downward), colours as 0xRRGGBB; align 0 = left, 1 = right (x is the right edge), 2 = centred.
package com.quaneza.atelierpresto.printing

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import java.io.ByteArrayOutputStream

class SimplePdf {
    private val doc = PDDocument()
    private val normal = PDType1Font(Standard14Fonts.FontName.HELVETICA)
    private val gras = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
    private var flux: PDPageContentStream? = null

    val pageWidth: Float = PDRectangle.A4.width
    val pageHeight: Float = PDRectangle.A4.height

    /** Termine la page courante, s'il y en a une, et en commence une nouvelle (la première aussi). */
    fun newPage() {
        flux?.close()
        val page = PDPage(PDRectangle.A4)
        doc.addPage(page)
        flux = PDPageContentStream(doc, page)
    }

    private val cs get() = flux!!

    private fun couleur(rgb: Int) = floatArrayOf(
        ((rgb shr 16) and 0xFF) / 255f, ((rgb shr 8) and 0xFF) / 255f, (rgb and 0xFF) / 255f,
    )

    /** Écrit [s] avec sa ligne de base en [y]. */
    fun text(x: Float, y: Float, s: String, size: Float, bold: Boolean = false, color: Int = 0, align: Int = 0) {
        val t = lisible(s, bold)
        val w = textWidth(t, size, bold)
        val x0 = when (align) { 1 -> x - w; 2 -> x - w / 2f; else -> x }
        val (r, g, b) = couleur(color).toList()
        cs.beginText()
        cs.setNonStrokingColor(r, g, b)
        cs.setFont(if (bold) gras else normal, size)
        cs.newLineAtOffset(x0, pageHeight - y)
        cs.showText(t)
        cs.endText()
    }

    fun line(x1: Float, y1: Float, x2: Float, y2: Float, color: Int = 0, width: Float = 1f) {
        val (r, g, b) = couleur(color).toList()
        cs.setStrokingColor(r, g, b)
        cs.setLineWidth(width)
        cs.moveTo(x1, pageHeight - y1)
        cs.lineTo(x2, pageHeight - y2)
        cs.stroke()
    }

    /** Rectangle plein dont le coin haut-gauche est en ([x], [y]). */
    fun fillRect(x: Float, y: Float, w: Float, h: Float, color: Int = 0) {
        val (r, g, b) = couleur(color).toList()
        cs.setNonStrokingColor(r, g, b)
        cs.addRect(x, pageHeight - y - h, w, h)
        cs.fill()
    }

    /** Largeur de [s] en points. */
    fun textWidth(s: String, size: Float, bold: Boolean = false): Float =
        (if (bold) gras else normal).getStringWidth(lisible(s, bold)) / 1000f * size

    /** [s] coupé (avec « … ») pour tenir dans [maxW]. */
    fun fit(s: String, maxW: Float, size: Float, gras: Boolean = false): String {
        if (textWidth(s, size, gras) <= maxW) return s
        var n = s.length
        while (n > 0 && textWidth(s.take(n) + "…", size, gras) > maxW) n--
        return s.take(n).trimEnd() + "…"
    }

    /** Le document PDF terminé. */
    fun build(): ByteArray {
        flux?.close()
        flux = null
        return ByteArrayOutputStream().also { doc.save(it); doc.close() }.toByteArray()
    }

    /** Remplace les caractères que la police standard ne sait pas encoder. */
    private fun lisible(s: String, bold: Boolean): String {
        val f = if (bold) gras else normal
        return buildString {
            s.forEach { c ->
                val r = when (c) { '\u202F', '\u2009', '\u00A0', '\t' -> ' '; '\n', '\r' -> ' '; else -> c }
                append(if (runCatching { f.encode(r.toString()) }.isSuccess) r else '?')
            }
        }
    }
}
