// Stand-in for the maker's label printing types: a
// label job, the Zebra printer settings, and the ZPL text of a batch of labels.
package com.quaneza.atelierpresto.printing

import com.quaneza.atelierpresto.model.TigeEcrouItem

/** Étiquette à imprimer pour [item], identifié côté serveur par [idCCPU]. */
data class LabelJob(val item: TigeEcrouItem, val idCCPU: Long, val copies: Int = 1)

/** Imprimante Zebra réseau. */
data class ZebraPrinterConfig(val host: String = "127.0.0.1", val port: Int = 9100, val dpi: Int = 203)

/** Texte ZPL des étiquettes (100 × 50 mm). */
object ZebraLabels {
    fun zpl(jobs: List<LabelJob>, dpi: Int): String {
        // Points par millimètre à la résolution de l'imprimante (203 dpi ≈ 8 points/mm).
        val pmm = dpi / 25.4
        fun d(mm: Double) = (mm * pmm).toInt()
        return buildString {
            jobs.filter { it.copies > 0 }.forEach { job ->
                val t = job.item
                append("^XA^CI28")
                append("^PW${d(100.0)}^LL${d(50.0)}")
                append("^FO${d(4.0)},${d(4.0)}^A0N,${d(7.0)},${d(7.0)}^FD${champ(t.repere)}^FS")
                append("^FO${d(4.0)},${d(14.0)}^A0N,${d(4.5)},${d(4.5)}^FDCommande : ${champ(t.noCommande)}^FS")
                append("^FO${d(4.0)},${d(21.0)}^A0N,${d(4.5)},${d(4.5)}^FDNuance : ${champ(t.nuanceCode.libelle)}^FS")
                append("^FO${d(4.0)},${d(28.0)}^A0N,${d(4.0)},${d(4.0)}^FD${champ(t.site.libelle)}^FS")
                append("^FO${d(4.0)},${d(35.0)}^BY2^BCN,${d(10.0)},Y,N,N^FD${job.idCCPU}^FS")
                append("^PQ${job.copies}")
                append("^XZ\n")
            }
        }
    }

    /** Retire les caractères de commande ZPL (^ et ~) d'un texte. */
    private fun champ(s: String) = s.replace('^', ' ').replace('~', ' ')
}
