/*
 * Reads the sensor's event journal and a single event's detail as text from endpoints keyed by an
 * id, parses the JSON and maps it into model objects. A blank body or an unexpected JSON shape
 * gives an empty list or null. The journal drops entries without a usable date and sorts newest
 * first. The detail moves a time found alone on the description's last line into its own field.
 */
package com.quaneza.telranex2.data.api

import android.content.Context
import androidx.compose.runtime.internal.StabilityInferred
import com.quaneza.telranex2.model.DetailEvenement
import com.quaneza.telranex2.model.EvenementJournal
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Client de l'API Telranex.
 */
class TelranexApi(context: Context? = null) {

    private val jarUtilisateurs = PersistentCookieJar(context, fichier = "telranex_cookies.json")

    /** Journal des événements du capteur, du plus récent au plus ancien. */
    suspend fun journal(di: Long): List<EvenementJournal> {
        val texte = lireTexte("journal_alerte_colmatage/$di")
        if (texte.isBlank()) return emptyList()
        val racine = Json.parseToJsonElement(texte.trim())
        // The body may be a bare array or an object holding the array under "evenements"; any
        // other shape gives an empty list.
        val liste: JsonArray? = when (racine) {
            is JsonArray -> racine
            is JsonObject -> racine["evenements"] as? JsonArray
            else -> null
        }
        if (liste == null) return emptyList()
        return liste
            .mapNotNull { element ->
                val o = element as? JsonObject ?: return@mapNotNull null
                val horodatage = o.champJournal("date_enregistrement")
                // The first ten characters are the date; an entry whose timestamp is shorter or
                // whose date starts with "0000" is dropped.
                val dateEvenement = horodatage.take(10).takeIf { it.length == 10 && !it.startsWith("0000") }
                    ?: return@mapNotNull null
                // Skips the date and its separator and keeps the next five characters; "00:00" or
                // a shorter value becomes an empty time.
                val heure = horodatage.drop(11).take(5).takeIf { it.length == 5 && it != "00:00" }.orEmpty()
                // An unparsable id becomes 0 and an unparsable alert level becomes 3.
                EvenementJournal(
                    idEvenement = o.champJournal("id_evenement").toLongOrNull() ?: 0L,
                    dateEvenement = dateEvenement,
                    heure = heure,
                    motif = o.champJournal("motif").replace("\r\n", "\n"),
                    enregistrePar = o.champJournal("enregistre_par"),
                    niveauAlerte = o.champJournal("niveau_alerte").toIntOrNull() ?: 3,
                )
            }
            .sortedWith(
                compareByDescending<EvenementJournal> { it.dateEvenement }
                    .thenByDescending { it.heure }
                    .thenByDescending { it.idEvenement },
            )
    }

    /** Détail d'un événement. */
    suspend fun detailEvenement(idEvenement: Long): DetailEvenement? {
        val texte = lireTexte("affiche_alerte_selectionne/$idEvenement")
        if (texte.isBlank()) return null
        val racine = Json.parseToJsonElement(texte.trim()) as? JsonObject ?: return null
        // Takes the nested "evenement" object, else the root if it has "id_evenement", else
        // returns null.
        val o = (racine["evenement"] as? JsonObject)
            ?: if (racine.containsKey("id_evenement")) racine else return null

        // Trimming the end first keeps trailing blank lines from hiding a final time line.
        val descBrute = o.champTexte("description").trimEnd()
        val lignes = descBrute.lines()
        // Une heure seule sur la dernière ligne de la description est extraite à part.
        val dernier = lignes.lastOrNull()?.trim().orEmpty()
        // Matches a last line such as "9:05" or "14:30:00", which then becomes the time and is
        // removed from the description.
        val heureEnFin = dernier.matches(Regex("""\d{1,2}:\d{2}(:\d{2})?"""))
        // The id falls back to the requested one, and every whitespace character is removed from
        // the attachment's Base64 text.
        return DetailEvenement(
            idEvenement = o.champTexte("id_evenement").trim().toLongOrNull() ?: idEvenement,
            dateEvenement = o.champDate("date_evenement"),
            heure = if (heureEnFin) dernier else "",
            motif = o.champTexte("motif").trim(),
            description = (if (heureEnFin) lignes.dropLast(1) else lignes).joinToString("\n").trim(),
            niveauAlerte = o.champTexte("niveau_alerte").trim().toIntOrNull() ?: 3,
            enregistrePar = o.champTexte("enregistre_par").trim(),
            traitePar = o.champTexte("traite_par").trim(),
            traiteLe = o.champDate("traite_le"),
            pieceJointeBase64 = o.champTexte("miniature_piece_jointe").filterNot { it.isWhitespace() },
        )
    }

}
