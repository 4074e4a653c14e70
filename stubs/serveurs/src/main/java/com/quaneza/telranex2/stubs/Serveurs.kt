/*
 * Stand-in servers for this machine: they take the place of the Telranex backend, ThOR, the presence
 * server and the public web services (communes, routes, tolls, fuel prices, static maps), which
 * cannot be reached here. Each one is a JDK HttpServer on 127.0.0.1 that keeps its data in memory,
 * loaded afresh from a data file of src/main/resources at each start. main() starts all four.
 * Not shipped with the program.
 */
package com.quaneza.telranex2.stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import java.util.Base64
import java.util.concurrent.Executors
import javax.imageio.ImageIO

/** Un serveur démarré ; [arreter] le ferme. */
class ServeurStub internal constructor(port: Int, traiter: (Requete) -> Reponse) {
    private val serveur = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int
    val url: String

    init {
        serveur.createContext("/") { ex ->
            val r = try {
                val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.map {
                    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
                }
                val requete = Requete(
                    ex.requestMethod, ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") },
                    q.groupBy({ it.first }, { it.second }), ex.requestBody.readBytes().decodeToString(), ex.requestHeaders,
                )
                // One request at a time per server: the stores are plain mutable maps.
                synchronized(this) { traiter(requete) }
            } catch (e: Exception) {
                e.printStackTrace()
                erreur500(e.message ?: e.toString())
            }
            ex.responseHeaders.add("Content-Type", r.type)
            ex.sendResponseHeaders(r.statut, if (r.octets.isEmpty()) -1 else r.octets.size.toLong())
            ex.responseBody.use { it.write(r.octets) }
        }
        serveur.executor = Executors.newCachedThreadPool()
        serveur.start()
        this.port = serveur.address.port
        url = "http://127.0.0.1:${this.port}"
    }

    fun arreter() {
        serveur.stop(0)
        (serveur.executor as java.util.concurrent.ExecutorService).shutdownNow()
    }
}

object Serveurs {
    fun backend(port: Int = 0): ServeurStub = ServeurStub(port, Backend(donnees("backend.json"))::traiter)
    fun thor(port: Int = 0): ServeurStub = ServeurStub(port, Thor(donnees("thor.json"))::traiter)
    fun presence(port: Int = 0, cle: String = "cle-locale"): ServeurStub = ServeurStub(port, Presence(cle)::traiter)
    fun services(port: Int = 0): ServeurStub = ServeurStub(port, Services(donnees("services.json"))::traiter)
}

fun main(args: Array<String>) {
    val s = listOf("backend" to Serveurs.backend(8781), "thor" to Serveurs.thor(8782),
        "presence (X-Cle: cle-locale)" to Serveurs.presence(8783), "services" to Serveurs.services(8784))
    s.forEach { (nom, srv) -> println("$nom : ${srv.url}") }
}

// ── Requêtes et réponses ───────────────────────────────────────────────────────

class Requete(val methode: String, val segments: List<String>, val query: Map<String, List<String>>, val corps: String, val entetes: Headers) {
    fun param(nom: String) = query[nom]?.firstOrNull()
    /** Corps JSON converti en structures modifiables. */
    val json: Any? by lazy { corps.trim().takeIf { it.isNotEmpty() }?.let { Json.parseToJsonElement(it).mut() } }
}

class Reponse(val statut: Int, val octets: ByteArray, val type: String)

fun json(valeur: Any?, statut: Int = 200) = Reponse(statut, valeur.versJson().toString().encodeToByteArray(), "application/json; charset=utf-8")
fun texte(t: String, statut: Int = 200) = Reponse(statut, t.encodeToByteArray(), "text/plain; charset=utf-8")
fun octets(b: ByteArray, type: String) = Reponse(200, b, type)
fun introuvable() = texte("Not Found", 404)
/** Refus du serveur, sous la forme lue par le client Telranex. */
fun erreur500(message: String) = json(mapOf("fault" to mapOf("faultstring" to message)), 500)

// ── Données modifiables ────────────────────────────────────────────────────────

typealias Obj = MutableMap<String, Any?>

fun donnees(fichier: String): Obj =
    Json.parseToJsonElement(Serveurs::class.java.getResource("/$fichier")!!.readText()).mut() as Obj

/** JSON → Map/List/String/Long/Double/Boolean modifiables. */
fun JsonElement.mut(): Any? = when (this) {
    is JsonObject -> mapValuesTo(LinkedHashMap()) { it.value.mut() }
    is JsonArray -> mapTo(mutableListOf()) { it.mut() }
    JsonNull -> null
    is JsonPrimitive -> if (isString) content else booleanOrNull ?: longOrNull ?: doubleOrNull
}

fun Any?.versJson(): JsonElement = when (this) {
    null -> JsonNull
    is JsonElement -> this
    is Map<*, *> -> JsonObject(entries.associate { it.key.toString() to it.value.versJson() })
    is List<*> -> JsonArray(map { it.versJson() })
    is Boolean -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    else -> JsonPrimitive(toString())
}

@Suppress("UNCHECKED_CAST")
fun Obj.o(k: String): Obj = getOrPut(k) { LinkedHashMap<String, Any?>() } as Obj
@Suppress("UNCHECKED_CAST")
fun Obj.l(k: String): MutableList<Obj> = getOrPut(k) { mutableListOf<Obj>() } as MutableList<Obj>
fun Map<String, Any?>.s(k: String): String = get(k)?.let { if (it is Double && it % 1.0 == 0.0) it.toLong() else it }?.toString().orEmpty()
fun Map<String, Any?>.n(k: String): Double = (get(k) as? Number)?.toDouble() ?: s(k).replace(',', '.').toDoubleOrNull() ?: 0.0
fun Map<String, Any?>.b(k: String): Boolean = get(k).let { it == true || it == "1" || it == 1L }
fun Map<String, Any?>.long(k: String): Long = n(k).toLong()

/** Copie profonde (les données servies ne partagent rien avec celles gardées). */
@Suppress("UNCHECKED_CAST")
fun <T> copie(v: T): T = v.versJson().mut() as T

/** Minuscules sans accents ni séparateurs : « Saint-Étienne » → « saint etienne ». */
fun normaliser(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")
    .lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()

fun aujourdhui(): String = java.time.LocalDate.now().toString().replace("-", "")

// ── Documents produits à la demande ────────────────────────────────────────────

// PDFBox signale qu'il dessine Helvetica avec sa police de repli : sans importance ici.
private val journalPdf = java.util.logging.Logger.getLogger("org.apache.pdfbox").apply { level = java.util.logging.Level.SEVERE }
private val police = PDType1Font(Standard14Fonts.FontName.HELVETICA)

/** PDF texte (A4, Helvetica) : un titre puis une ligne par élément, paginé. */
fun pdf(titre: String, lignes: List<String>): Reponse {
    val propre = { t: String -> t.filter { c -> runCatching { police.encode(c.toString()) }.isSuccess } }
    val octets = PDDocument().use { doc ->
        (listOf(titre, "") + lignes.flatMap { it.lines() }).chunked(50).forEach { bloc ->
            val page = PDPage().also(doc::addPage)
            PDPageContentStream(doc, page).use { cs ->
                cs.beginText(); cs.setFont(police, 11f); cs.setLeading(14f); cs.newLineAtOffset(50f, 740f)
                bloc.forEach { cs.showText(propre(it)); cs.newLine() }
                cs.endText()
            }
        }
        ByteArrayOutputStream().also(doc::save).toByteArray()
    }
    return octets(octets, "application/pdf")
}

/** Image PNG unie (l × h) de la couleur « RRGGBB » donnée. */
fun png(l: Int, h: Int, couleur: String = "9ca3af"): ByteArray {
    val img = BufferedImage(l.coerceAtLeast(1), h.coerceAtLeast(1), BufferedImage.TYPE_INT_RGB)
    img.createGraphics().apply { color = Color(couleur.toInt(16)); fillRect(0, 0, l, h); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

fun pngBase64(l: Int, h: Int, couleur: String = "9ca3af"): String = Base64.getEncoder().encodeToString(png(l, h, couleur))
