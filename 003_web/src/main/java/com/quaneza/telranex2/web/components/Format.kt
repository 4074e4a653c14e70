/*
 * Formats and parses French-style amounts, decimals, times and dates, and does calendar arithmetic
 * by turning ISO dates into day counts since the Unix epoch and back. formatMonetaire builds on
 * formatDecimal, and dates move between ISO, French and day-count forms through isoVersFr,
 * frVersIso, joursDepuisEpoch and isoDepuisJours. The current day and local clock times come from
 * the system clock shifted by decalageUtcMinutes, so relative labels follow the user's local day.
 */
package com.quaneza.telranex2.web.components

import com.quaneza.telranex2.decalageUtcMinutes
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.time.Clock

/** Formate un montant en français (ex. 1 234,56 €) ; "" si null. */
fun formatMonetaire(valeur: Double?): String {
    if (valeur == null) return ""
    // Rounding to two decimals first guarantees a fraction after the comma, so the "00" fallback
    // only covers an unexpected format.
    val t = formatDecimal(valeur, 2)
    val signe = if (t.startsWith("-")) "-" else ""
    val corps = t.removePrefix("-")
    val (entier, dec) = corps.split(',').let { it[0] to it.getOrElse(1) { "00" } }
    // Groups digits from the right with a narrow no-break space: "1234567" reversed becomes
    // "7654321", chunks to "765","432","1", and joining and reversing gives "1 234 567".
    val groupes = entier.reversed().chunked(3).joinToString("\u202F").reversed()
    return "$signe$groupes,$dec \u20AC"
}

/** Normalise une heure saisie en forme HH:MM (ex. « 9h35 » ou « 935 » → « 09:35 », « 9:5 » → « 09:05 »). */
fun normaliserHeure(saisie: String): String {
    // Both 'h' and 'H' act as the separator, so "9h35" is read like "9:35".
    val t = saisie.trim().replace('h', ':').replace('H', ':')
    if (t.isEmpty()) return ""
    val (h, m) = when {
        ':' in t -> (t.substringBefore(':').toIntOrNull() ?: 0) to (t.substringAfter(':').toIntOrNull() ?: 0)
        // One or two digits are hours only, so "9" gives "09:00"; longer input takes its last two
        // digits as minutes.
        t.length <= 2 -> (t.toIntOrNull() ?: 0) to 0
        else -> (t.dropLast(2).toIntOrNull() ?: 0) to (t.takeLast(2).toIntOrNull() ?: 0)
    }
    // Re-splitting total minutes carries overflow ("9:75" gives "10:15"), but hours above 23 are
    // not wrapped, and unreadable parts count as 0.
    val total = h * 60 + m
    return "${(total / 60).toString().padStart(2, '0')}:${(total % 60).toString().padStart(2, '0')}"
}

/** Décimal saisi à la française ("1,5" ou "1.5") → Double, null si vide/invalide. */
fun parseDecimal(texte: String): Double? =
    texte.trim().replace(" ", "").replace(',', '.').takeIf { it.isNotEmpty() }?.toDoubleOrNull()

/** Formate un décimal sans séparateur de milliers (ex. "1234,56") ; "" si null. */
fun formatDecimal(valeur: Double?, decimales: Int = 2): String {
    if (valeur == null) return ""
    // Arrondi à `decimales` puis découpage entier/fraction.
    val facteur = 10.0.pow(decimales).toLong()
    // Rounds the absolute value so the sign is handled separately; 1.05 gives 105, which splits
    // into 1 and "05".
    val arrondi = (abs(valeur) * facteur).roundToLong()
    val entier = arrondi / facteur
    // No sign when rounding reaches zero, so -0.004 gives "0,00" rather than "-0,00".
    val signe = if (valeur < 0 && arrondi != 0L) "-" else ""
    if (decimales == 0) return "$signe$entier"
    val frac = (arrondi % facteur).toString().padStart(decimales, '0')
    return "$signe$entier,$frac"
}

/** ISO (yyyy-MM-dd) → format français dd/MM/yyyy. */
fun isoVersFr(iso: String): String {
    val p = iso.split("-")
    // Any input without exactly three dash-separated parts is returned unchanged.
    return if (p.size == 3) "${p[2]}/${p[1]}/${p[0]}" else iso
}

/** Saisie libre d/M/yyyy → ISO (yyyy-MM-dd), ou null si invalide/vide. */
fun frVersIso(fr: String): String? {
    val p = fr.trim().split("/")
    if (p.size != 3 || p[2].length != 4) return null
    val j = p[0].toIntOrNull() ?: return null
    val m = p[1].toIntOrNull() ?: return null
    // Only ranges are checked, so "31/2/2024" is accepted as "2024-02-31".
    if (j !in 1..31 || m !in 1..12) return null
    return "${p[2]}-${m.toString().padStart(2, '0')}-${j.toString().padStart(2, '0')}"
}

/** Jours écoulés depuis l'époque Unix pour un ISO (algorithme de Hinnant) ; null si invalide. */
fun joursDepuisEpoch(iso: String): Long? {
    val p = iso.split("-")
    if (p.size != 3) return null
    val a0 = p[0].toLongOrNull() ?: return null
    val m = p[1].toLongOrNull() ?: return null
    val j = p[2].toLongOrNull() ?: return null
    // Years are counted from March, so January and February belong to the previous year and the
    // leap day falls at the end of the year.
    val a = if (m <= 2) a0 - 1 else a0
    // Subtracting 399 makes the division round down for negative years.
    val ere = (if (a >= 0) a else a - 399) / 400
    val yoe = a - ere * 400
    // Day of year counted from March 1: March 1 gives (2)/5 + 1 - 1 = 0.
    val doy = (153 * (if (m > 2) m - 3 else m + 9) + 2) / 5 + j - 1
    val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
    // The constant shifts the count so 1970-01-01 gives 0.
    return ere * 146097 + doe - 719468
}

/**
 * Monday comes first; libelleJour maps day counts onto this order.
 */
private val JOURS_SEMAINE = listOf("Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche")
private val MOIS = listOf(
    "janvier", "février", "mars", "avril", "mai", "juin",
    "juillet", "août", "septembre", "octobre", "novembre", "décembre",
)

/** Instant (epoch ms UTC) recalé sur l'heure locale de l'utilisateur (décalage UTC local). */
private fun msLocales(msUtc: Long): Long = msUtc + decalageUtcMinutes() * 60_000L

/** Date du jour en jours écoulés depuis l'époque Unix, dans l'heure locale. */
fun aujourdhuiEnJours(): Long {
    val msLocales = msLocales(Clock.System.now().toEpochMilliseconds())
    // floorDiv keeps instants before the epoch on the previous day instead of rounding toward
    // zero.
    return Math.floorDiv(msLocales, 86_400_000L)
}

/** Instant UTC (epoch ms) → "dd/MM/yyyy à HH:mm" dans l'heure locale de l'utilisateur. */
fun dateHeureLocale(msUtc: Long): String {
    val msLoc = msLocales(msUtc)
    // Minutes since local midnight, always in 0..1439.
    val minutes = Math.floorDiv(msLoc, 60_000L).mod(1440)
    val heure = "${(minutes / 60).toString().padStart(2, '0')}:${(minutes % 60).toString().padStart(2, '0')}"
    return "${isoVersFr(isoDepuisJours(Math.floorDiv(msLoc, 86_400_000L)))} à $heure"
}

/** Libellé d'une journée relatif à aujourd'hui (Aujourd'hui / Hier / Mardi 2 juillet, avec l'année si différente). */
fun libelleJour(iso: String): String {
    val jour = joursDepuisEpoch(iso) ?: return "Date inconnue"
    // Dates in the future or older than yesterday fall through to the weekday label.
    val ecart = aujourdhuiEnJours() - jour
    return when (ecart) {
        0L -> "Aujourd'hui"
        1L -> "Hier"
        else -> {
            val p = iso.split("-")
            // Day 0, 1970-01-01, was a Thursday, hence the +3; the +7 keeps negatives valid: day
            // -1 gives index 2, "Mercredi".
            val nomJour = JOURS_SEMAINE[(((jour % 7L) + 7L + 3L) % 7L).toInt()]
            // The year is added only when it differs from the current local year.
            val annee = if (p[0] != isoAujourdhui().take(4)) " ${p[0]}" else ""
            "$nomJour ${p[2].trimStart('0')} ${MOIS[p[1].toInt() - 1]}$annee"
        }
    }
}

fun isoAujourdhui(): String = isoDepuisJours(aujourdhuiEnJours())

/** Reconvertit un nombre de jours (epoch) en ISO yyyy-MM-dd (algorithme inverse de Hinnant). */
fun isoDepuisJours(jours: Long): String {
    val z = jours + 719468
    val ere = Math.floorDiv(z, 146097L)
    val doe = z - ere * 146097
    // Removes the leap days contained in the era's days so the division by 365 yields the year
    // within the era.
    val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    val mp = (5 * doy + 2) / 153
    val j = doy - (153 * mp + 2) / 5 + 1
    val m = if (mp < 10) mp + 3 else mp - 9
    // January and February close the March-based year, so they belong to the next calendar year.
    val a = yoe + ere * 400 + if (m <= 2) 1 else 0
    return "$a-${m.toString().padStart(2, '0')}-${j.toString().padStart(2, '0')}"
}
