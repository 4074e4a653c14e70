/*
 * Turns an RTF memo (as the server stores observations) into plain text with the JDK's RTF
 * reader. Text that is not RTF is returned unchanged.
 */
package com.quaneza.telranex2.data.api

import java.io.StringReader
import javax.swing.text.rtf.RTFEditorKit

/** Texte brut d'un mémo RTF ; un texte qui n'est pas du RTF est rendu tel quel. */
fun rtfVersTexte(rtf: String): String {
    if (!rtf.trimStart().startsWith("{\\rtf")) return rtf
    // An RTF the reader cannot parse is kept as received rather than failing the whole read.
    return runCatching {
        val kit = RTFEditorKit()
        val doc = kit.createDefaultDocument()
        kit.read(StringReader(rtf), doc, 0)
        doc.getText(0, doc.length).trimEnd()
    }.getOrDefault(rtf)
}
