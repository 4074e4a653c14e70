/*
 * Stand-in for the ThOR tool-management server (read-only API). Login checks a user of thor.json
 * with a plain comparison and hands out a bearer token valid 8 h; every other route needs it (401
 * otherwise). A tool's status is worked out from its record: scrapped, out of service, forbidden,
 * under a non-conformity (last check not conform) or active; searches, counters and the holder
 * (open loan) follow from it.
 */
package com.quaneza.telranex2.stubs

import java.util.UUID

internal class Thor(private val d: Obj) {
    private val jetons = HashMap<String, Long>()
    private val equipements get() = d.l("equipements")

    private fun statut(e: Obj): String {
        val dernier = d.l("controles").filter { it.long("equipementId") == e.long("id") }.maxByOrNull { it.s("dateControle") }
        return when {
            e["dateRebus"] != null -> "REBUS"
            e["horsServiceDepuis"] != null -> "HORS_SERVICE"
            e["interditDepuis"] != null -> "INTERDIT"
            dernier?.s("resultat") == "NON_CONFORME" -> "FNC"
            else -> "ACTIF"
        }
    }

    private fun resume(e: Obj): Obj = linkedMapOf<String, Any?>().apply {
        listOf("id", "identification", "nom", "numeroSerie", "type", "fabricant", "specifications", "imputation", "localisation")
            .forEach { put(it, e[it]) }
        put("detenteur", d.l("prets").firstOrNull { it.long("equipementId") == e.long("id") && it["dateRetour"] == null }?.get("emprunteur"))
        put("statut", statut(e))
    }

    private fun refus(statut: Int, message: String) = json(mapOf("message" to message), statut)

    fun traiter(r: Requete): Reponse {
        val s = r.segments
        if (s.firstOrNull() != "api") return introuvable()
        if (s.drop(1) == listOf("auth", "login") && r.methode == "POST") {
            val c = r.json as Obj
            val u = d.l("utilisateurs").firstOrNull { it.s("login") == c.s("login") && it.s("motDePasse") == c.s("motDePasse") }
                ?: return refus(401, "Identifiant ou mot de passe incorrect")
            val jeton = UUID.randomUUID().toString()
            jetons[jeton] = System.currentTimeMillis() + 8 * 3_600_000L
            return json(mapOf("token" to jeton, "utilisateur" to mapOf("nom" to u["nom"], "login" to u["login"])))
        }
        val jeton = r.entetes.getFirst("Authorization")?.removePrefix("Bearer ")
        if ((jetons[jeton] ?: 0L) < System.currentTimeMillis()) return refus(401, "Session expirée")
        val id = s.getOrNull(2)?.toLongOrNull()
        return when {
            s.drop(1) == listOf("equipements", "recherche") || s.drop(1) == listOf("equipements", "compteurs") -> {
                val c = r.json as Obj
                val outils = equipements.filter { it.s("domaine") == c.s("domaine") }.map(::resume)
                if (s[2] == "recherche") json(outils.filter { c.s("statut") == "TOUS" || it["statut"] == c.s("statut") })
                else json(mapOf("tous" to outils.size) + outils.groupingBy { camel(it.s("statut")) }.eachCount())
            }
            s.size == 3 && s[1] == "equipements" -> equipements.firstOrNull { it.long("id") == id }
                ?.let { json(it - "domaine" + ("statut" to statut(it))) } ?: refus(404, "Équipement introuvable")
            s.size == 4 && s[1] == "equipements" && s[3] in setOf("controles", "prets") ->
                json(d.l(s[3]).filter { it.long("equipementId") == id })
            s.size == 4 && s[1] == "controles" && s[3] == "fichiers" ->
                json(d.l("fichiers").filter { it.long("controleId") == id }.map { it - "contenu" + ("taille" to contenu(it).size) })
            s.size == 3 && s[1] == "fichiers" -> d.l("fichiers").firstOrNull { it.long("id") == id }
                ?.let { octets(contenu(it), it.s("contentType")) } ?: refus(404, "Fichier introuvable")
            else -> introuvable()
        }
    }

    /** Le fichier joint est produit depuis sa description : PDF du texte, image, ou texte brut. */
    private fun contenu(f: Obj): ByteArray = when (f.s("contentType")) {
        "application/pdf" -> pdf(f.s("nom"), f.s("contenu").lines()).octets
        "image/png" -> png(320, 240, f.s("contenu"))
        else -> f.s("contenu").encodeToByteArray()
    }

    private fun camel(statut: String) = statut.lowercase().split('_').let { p -> p[0] + p.drop(1).joinToString("") { it.replaceFirstChar(Char::uppercase) } }
}
