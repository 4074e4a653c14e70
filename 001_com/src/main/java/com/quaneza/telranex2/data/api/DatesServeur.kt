/*
 * Dates as some server lists send them ("jjmmaaaa", digits only) turned into ISO "aaaa-mm-jj".
 */
package com.quaneza.telranex2.data.api

/** « 12112026 » → « 2026-11-12 » ; toute autre forme donne une chaîne vide. */
fun jjmmaaaaVersIso(s: String): String =
    if (s.length == 8 && s.all { it.isDigit() }) "${s.substring(4)}-${s.substring(2, 4)}-${s.take(2)}" else ""
