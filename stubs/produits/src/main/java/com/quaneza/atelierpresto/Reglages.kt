// Stand-in for the maker's local settings store: one
// properties file in the user's home, ~/.telranex/reglages.properties, that survives a restart.
package com.quaneza.atelierpresto

import java.io.File
import java.util.Properties

/** Dossier des données locales : ~/.telranex (lu à chaque appel, suit la propriété user.home). */
internal fun dossierLocal(): File = File(System.getProperty("user.home"), ".telranex")

private val verrou = Any()

private fun fichierReglages(): File = File(dossierLocal(), "reglages.properties")

private fun lireReglages(): Properties = Properties().also { p ->
    val f = fichierReglages()
    if (f.isFile) f.reader(Charsets.UTF_8).use { p.load(it) }
}

/** Valeur enregistrée sous [key], ou null si absente. */
fun loadSetting(key: String): String? = synchronized(verrou) { lireReglages().getProperty(key) }

/** Enregistre [value] sous [key] sur le disque. */
fun saveSetting(key: String, value: String) = synchronized(verrou) {
    val p = lireReglages()
    p.setProperty(key, value)
    val f = fichierReglages()
    f.parentFile.mkdirs()
    // Écrit à côté puis remplace, pour ne jamais laisser un fichier à moitié écrit.
    val tmp = File(f.parentFile, f.name + ".tmp")
    tmp.writer(Charsets.UTF_8).use { p.store(it, null) }
    if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    Unit
}
