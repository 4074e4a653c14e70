/*
 * Stand-in for the presence server: POST signal records the instance (with its login, screen and
 * open quotes) and answers everyone seen in the last 150 s (the program signals every 20 to 60 s);
 * POST depart forgets the instance. Every request must carry the shared key in the X-Cle header.
 */
package com.quaneza.telranex2.stubs

internal class Presence(private val cle: String) {
    private val vus = LinkedHashMap<String, Pair<Obj, Long>>()

    fun traiter(r: Requete): Reponse {
        if (r.entetes.getFirst("X-Cle") != cle) return texte("Clé refusée", 403)
        if (r.methode != "POST" || r.segments.size != 1) return introuvable()
        @Suppress("UNCHECKED_CAST")
        val corps = r.json as? Obj ?: return texte("Corps attendu", 400)
        val instance = corps.s("instance").ifEmpty { return texte("instance manquante", 400) }
        return when (r.segments[0]) {
            "signal" -> {
                val maintenant = System.currentTimeMillis()
                vus[instance] = corps to maintenant
                vus.values.removeIf { maintenant - it.second > 150_000 }
                json(mapOf("connectes" to vus.values.map { it.first }))
            }
            "depart" -> { vus.remove(instance); json(mapOf("statut" to "ok")) }
            else -> introuvable()
        }
    }
}
