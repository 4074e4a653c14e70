/*
 * Wraps a server's HTTP routes so that JSON can be read and posted and HTTP errors become domain
 * exceptions. A read goes through lire, then lireTexte, then appel, which runs the Ktor request
 * and maps any ResponseException; decoder then parses the text with the shared json configuration.
 * A write goes through poster, then posterTexte, then appel. All of this relies on the client
 * throwing on non-2xx statuses.
 */
package com.quaneza.telranex2.data.api

import com.quaneza.telranex2.model.AssemblageBoulonne
import com.quaneza.telranex2.model.Attachement
import com.quaneza.telranex2.model.Attachements
import com.quaneza.telranex2.model.BilanIntervention
import com.quaneza.telranex2.model.BureauEtudes
import com.quaneza.telranex2.model.CanalisationAccessoire
import com.quaneza.telranex2.model.Ccpu
import com.quaneza.telranex2.model.CommandeClient
import com.quaneza.telranex2.model.CommuneTrouvee
import com.quaneza.telranex2.model.ConditionsSite
import com.quaneza.telranex2.model.ControleDossier
import com.quaneza.telranex2.model.CreneauPlanning
import com.quaneza.telranex2.model.CreneauPlanningJson
import com.quaneza.telranex2.model.CriteresDevis
import com.quaneza.telranex2.model.DemandeInfos
import com.quaneza.telranex2.model.DetailEvenement
import com.quaneza.telranex2.model.DetailsDebitMatiere
import com.quaneza.telranex2.model.Devis
import com.quaneza.telranex2.model.DevisLu
import com.quaneza.telranex2.model.DevisResume
import com.quaneza.telranex2.model.DocumentBE
import com.quaneza.telranex2.model.DocumentsTransmis
import com.quaneza.telranex2.model.DossierEntete
import com.quaneza.telranex2.model.DossierResume
import com.quaneza.telranex2.model.EtatControle
import com.quaneza.telranex2.model.EtatDossier
import com.quaneza.telranex2.model.EvenementJournal
import com.quaneza.telranex2.model.FichePlanning
import com.quaneza.telranex2.model.Fichier
import com.quaneza.telranex2.model.InterventionPrevue
import com.quaneza.telranex2.model.Itineraire
import com.quaneza.telranex2.model.LigneCoutFab
import com.quaneza.telranex2.model.LigneDevis
import com.quaneza.telranex2.model.ModificationPlanning
import com.quaneza.telranex2.model.MoyenFourni
import com.quaneza.telranex2.model.MoyensIntervention
import com.quaneza.telranex2.model.OptionTransformation
import com.quaneza.telranex2.model.PointControle
import com.quaneza.telranex2.model.PointageFab
import com.quaneza.telranex2.model.PointagesFab
import com.quaneza.telranex2.model.PositionSite
import com.quaneza.telranex2.model.PresseEtoupe
import com.quaneza.telranex2.model.PrisesDeCotes
import com.quaneza.telranex2.model.PrixCarburants
import com.quaneza.telranex2.model.PrixCoursiers
import com.quaneza.telranex2.model.ReceptionTravaux
import com.quaneza.telranex2.model.Renforts
import com.quaneza.telranex2.model.ReponseTransformationForfait
import com.quaneza.telranex2.model.ResultatEnregistrementDevis
import com.quaneza.telranex2.model.Signature
import com.quaneza.telranex2.model.TexteDevis
import com.quaneza.telranex2.model.TextesTypes
import com.quaneza.telranex2.model.TigeEcrou
import com.quaneza.telranex2.model.Tole
import com.quaneza.telranex2.model.TypeDocumentBE
import com.quaneza.telranex2.model.Validation
import com.quaneza.telranex2.model.Vanne
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.collections.emptyList
import kotlin.collections.emptyMap
import kotlin.io.encoding.Base64
import kotlin.math.max
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.serializer

@Suppress("SpellCheckingInspection")
class TelranexApi(
    /** URL de base du serveur. */
    private val baseUrl: String,
) {
    private val client = HttpClient {
        install(Logging) { level = LogLevel.INFO }
        // Non-2xx statuses throw ResponseException, which appel relies on; without this, error
        // bodies would be decoded as data.
        expectSuccess = true
        // Each request is cut off after 30 seconds unless it sets its own timeout.
        install(HttpTimeout) {
            requestTimeoutMillis = 30_000
        }
    }

    /** Chemin complet d’une route (base sans `/` final + route). */
    private fun url(chemin: String): String =
        "${baseUrl.trimEnd('/')}/$chemin"

    /**
     * Adresse d’un service public nommé dans le code : si la propriété `telranex.services.url` est
     * donnée, sa base remplace le schéma et l’hôte de [adresse] et le chemin reste ; sinon
     * [adresse] est rendue telle quelle.
     */
    private fun servicePublic(adresse: String): String =
        System.getProperty("telranex.services.url")?.let { base ->
            "${base.trimEnd('/')}/${adresse.substringAfter("://").substringAfter('/')}"
        } ?: adresse

    /**
     * Exécute un appel réseau en convertissant les [ResponseException] de Ktor en exceptions
     * métier : 404 → [WebserviceAbsent] ; autre erreur HTTP → [IllegalStateException] portant le
     * `faultstring` du serveur (ou un message générique). Les autres exceptions remontent telles quelles.
     */
    private suspend fun appel(route: String, bloc: suspend () -> String): String {
        return try {
            bloc()
        } catch (e: ResponseException) {
            if (e.response.status == HttpStatusCode.NotFound) {
                // Only the first path segment is reported, so route "clients/42" gives "clients".
                throw WebserviceAbsent(route.substringBefore('/'))
            }
            // The error body is parsed inside runCatching, so a body that is not JSON or lacks
            // fault.faultstring gives null and the generic status message instead of a second
            // exception.
            val fault = runCatching {
                Json.parseToJsonElement(e.response.bodyAsText()).jsonObject["fault"]
                    ?.jsonObject?.get("faultstring")?.jsonPrimitive?.contentOrNull
            }.getOrNull()
            throw IllegalStateException(
                fault ?: "Erreur serveur (${e.response.status.value}) sur « $route »",
                e,
            )
        }
    }

    /** Lit le corps d’une route en texte (les exceptions HTTP sortent via [appel]). */
    private suspend fun lireTexte(route: String): String =
        appel(route) { client.get(url(route)).bodyAsText() }

    /** Poste un corps JSON ; renvoie la réponse en texte. */
    private suspend fun posterTexte(route: String, corps: String): String =
        appel(route) {
            client.post(url(route)) {
                contentType(ContentType.Application.Json)
                setBody(corps)
            }.bodyAsText()
        }

    /**
     * Being reified lets serializer() resolve T at each call site.
     */
    private suspend inline fun <reified T> lire(route: String, defaut: T): T =
        decoder(lireTexte(route), serializer(), defaut)

    private suspend inline fun <reified T> poster(route: String, valeur: T) {
        // The response text is discarded, so a successful post returns nothing.
        posterTexte(route, json.encodeToString(serializer(), valeur))
    }

    /** Décode le texte reçu selon le modèle voulu ; retombe sur [defaut] si le texte est vide. */
    private fun <T> decoder(texte: String, s: KSerializer<T>, defaut: T): T {
        if (texte.isBlank()) return defaut
        val element = json.parseToJsonElement(texte.trim())
        // Un tableau reçu là où un seul objet est attendu : on prend son premier élément
        // (tableau vide → `defaut`).
        val cible = when {
            // Only class-kind serializers unwrap arrays, while list serializers decode the whole
            // array. For a class, "[{…},{…}]" keeps the first object and "[]" returns defaut.
            element is JsonArray && s.descriptor.kind == StructureKind.CLASS -> element.firstOrNull()
                ?: return defaut
            else -> element
        }
        // A missing required field or a type mismatch throws a serialization exception here, and
        // defaut is not used.
        return json.decodeFromJsonElement(s, cible)
    }

/*
 * Wraps an HTTP client to search a remote service for interventions and to download their PDF
 * calculation notes. The search builds a JSON body, posts it as text and reduces whichever JSON
 * shape comes back to LigneIntervention rows. The note download issues a GET and keeps the bytes
 * only when they carry the PDF signature. Both methods suspend and share only the injected client.
 */

    /**
     * Recherche d'interventions par numéro de DI, numéro de dossier, client et/ou date.
     * La réponse peut être un tableau d'objets, un objet contenant un tableau, ou un objet seul ;
     * les lignes sans numéro de DI positif sont ignorées.
     */
    suspend fun rechercheInterventions(
        numDi: String = "",
        numDossier: String = "",
        client: String = "",
        date: String = ""
    ): List<LigneIntervention> {
        // The three text filters are trimmed but the date is sent unchanged, and empty defaults
        // still go into the body as empty strings.
        val corps = buildJsonObject {
            put("num_di", numDi.trim())
            put("num_dossier", numDossier.trim())
            put("client", client.trim())
            put("date", date)
        }.toString()
        val texte = posterTexte("recherche_intervention", corps)
        if (texte.isBlank()) return emptyList()
        // A malformed reply makes parseToJsonElement throw, and that exception reaches the caller.
        val racine = Json.parseToJsonElement(texte.trim())
        // For an object, only the first array-valued member is used, so
        // {"total":2,"rows":[{…},{…}]} gives two rows. An object with no array counts as one row,
        // and a primitive or null gives none.
        val objets = when (racine) {
            is JsonArray -> racine.filterIsInstance<JsonObject>()
            is JsonObject -> (racine.values
                .firstOrNull { it is JsonArray } as? JsonArray)
                ?.filterIsInstance<JsonObject>()
                ?: listOf(racine)
            else -> emptyList()
        }
        return objets.mapNotNull { o ->
            val di = o.rechercheInterventionsChamp("num_di_interne", "num_di")
                .toLongOrNull()?.takeIf { it > 0L } ?: return@mapNotNull null
            LigneIntervention(
                di,
                o.rechercheInterventionsChamp("num_dossier"),
                o.rechercheInterventionsChamp("client"),
                o.rechercheInterventionsChamp("nom_salarie"),
                o.rechercheInterventionsChamp("date_debut"),
                o.rechercheInterventionsChamp("activite"),
            )
        }
    }

    /**
     * Récupère la note de calcul R0 (PDF brut) d'une intervention par son numéro di.
     * Renvoie null si le serveur répond 404 ou si le contenu reçu n'est pas un PDF ;
     * les autres erreurs de statut remontent en IllegalStateException.
     */
    suspend fun noteDeCalculR0(di: Long): ByteArray? {
        return try {
            val octets: ByteArray = client.get(url("recup_ndc_r0/$di")) {
                timeout { requestTimeoutMillis = 120_000; socketTimeoutMillis = 120_000 }
            }.readRawBytes()
            // Signature « %PDF » en tête de fichier
            octets.takeIf { it.size > 4 && it[0] == 0x25.toByte() && it[1] == 0x50.toByte() && it[2] == 0x44.toByte() && it[3] == 0x46.toByte() }
        } catch (e: ResponseException) {
            // Only ResponseException is caught, so timeouts and network errors propagate
            // unchanged.
            when (e.response.status) {
                HttpStatusCode.NotFound -> null
                else -> throw IllegalStateException("Erreur serveur (${e.response.status.value}) sur « recup_ndc_r0 »", e)
            }
        }
    }

/*
 * Wraps an HttpClient to fetch PDFs, duplicate quotes and read reference data and rates from
 * server routes. Each call builds a relative path, reads the response as bytes or trimmed text,
 * and turns it into PDF bytes, a quote number, a decoded model or a price. No state is kept
 * between calls besides the injected client and Json.
 */

    /**
     * Document PDF du type donné pour `di`, octets bruts. Renvoie `null` si le type n'a pas de
     * route PDF, si le document n'existe pas (404) ou si ce n'est pas un PDF. Lève une exception
     * sur toute autre erreur serveur.
     */
    suspend fun pdfDocumentBE(di: Long, type: TypeDocumentBE): ByteArray? {
        // Only these seven types map to a route. Any other type returns null before a request is
        // sent.
        val route = when (type) {
            TypeDocumentBE.DEBIT_MATIERE -> "affiche_pdf_debit_mat"
            TypeDocumentBE.CDE_INITIALE_R0 -> "affiche_pdf_commande_r0"
            TypeDocumentBE.PLAN_FAB -> "affiche_plan_de_fab"
            TypeDocumentBE.POINTAGE_JUSTIF_CLIENT -> "affiche_justif_client"
            TypeDocumentBE.PV_RESSUAGE -> "affiche_pdf_ressuage"
            TypeDocumentBE.MODE_OPERATOIRE -> "affiche_pdf_mode_op"
            TypeDocumentBE.FEUILLE_SAISIE -> "affiche_pdf_feuille_de_saisie"
            else -> null
        } ?: return null
        // Only ResponseException is caught. A 404 gives null, any other status is rethrown as
        // IllegalStateException with the code and route, and other failures propagate.
        return try {
            // Both timeouts are 120 seconds for this request only. The body must be longer than
            // four bytes, so an empty or exactly four-byte body gives null.
            val octets = client.get(url("$route/$di")) { timeout { requestTimeoutMillis = 120_000; socketTimeoutMillis = 120_000 } }
                .readRawBytes()
            // Confirme que c'est un vrai PDF (les octets commencent par « %PDF ») ; sinon null.
            octets.takeIf { it.size > 4 && it[0].toInt() == 0x25 && it[1].toInt() == 0x50 && it[2].toInt() == 0x44 && it[3].toInt() == 0x46 }
        } catch (e: ResponseException) {
            // 404 : document absent, pas une erreur.
            if (e.response.status == HttpStatusCode.NotFound) null
            else throw IllegalStateException("Erreur serveur (${e.response.status.value}) sur « $route »", e)
        }
    }

    /**
     * Duplique un devis existant et renvoie le n° du **nouveau** devis. L'utilisateur
     * (« Telranex » s'il est vide) est encodé dans le chemin : `duplique_devis/<n° devis>/<utilisateur>`.
     */
    suspend fun dupliquerDevis(numDevis: Long, utilisateur: String): Long {
        // A blank name falls back to a default, so the path segment is never empty. Encoding stops
        // slashes or spaces in the name from changing the route.
        val util = utilisateur.ifBlank { "Telranex" }.encodeURLPathPart()
        // The JSON element is tried first, then the first digit run, e.g. "Devis 1234 créé" gives
        // 1234. A value of zero is rejected.
        val texte = lireTexte("duplique_devis/$numDevis/$util").trim()
        // Réponse JSON : le n° est extrait de l'élément analysé (null si le texte n'est pas du JSON).
        dupliquerDevisNumero(runCatching { Json.parseToJsonElement(texte) }.getOrNull())?.let { return it }
        // Repli : premier nombre positif trouvé dans la réponse.
        Regex("\\d+").find(texte)?.value?.toLongOrNull()?.takeIf { it > 0 }?.let { return it }
        // The message includes at most 200 characters of the response, and nothing if it was
        // empty.
        error("La duplication n'a pas renvoyé de n° de devis." +
            if (texte.isNotEmpty()) " Réponse : ${texte.take(200)}" else "")
    }

    /** Types de fuites, pièces et charges. */
    suspend fun textesTypes(): TextesTypes = json.decodeFromString(TextesTypes.serializer(), lireTexte("liste_type_fuites_pieces_charges").trim())

    /** Tarifs coursier. */
    suspend fun prixCoursiers(): PrixCoursiers = json.decodeFromString(PrixCoursiers.serializer(), lireTexte("affiche_prix_coursier").trim())

    /**
     * Tarif Géodis pour un département et un poids. La réponse est du texte (ex. `"42,50"`,
     * guillemets et virgule décimale acceptés) ; null si elle n'est pas un nombre.
     */
    suspend fun tarifGeodis(departement: Int, poids: Int): Double? =
        lireTexte("calcul_tarif_geodis/$departement/$poids").trim().trim('"').replace(',', '.').toDoubleOrNull()

/*
 * Queries the public geo.api.gouv.fr commune service through a shared Ktor client and turns its
 * JSON into commune suggestions. It also resolves a saved site label to a position. That lookup
 * cleans the label, normalizes it, applies the site alias table, then calls trouverCommune, first
 * with the name alone and then with a leading article, and returns the first hit.
 */
    /** Autocomplétion des communes (geo.api.gouv.fr), avec leur code postal. */
    suspend fun communes(nom: String): List<CommuneTrouvee> {
        val q = nom.trim()
        // Blank input returns an empty list without any network call.
        if (q.isEmpty()) return emptyList()
        val texte = client.get(servicePublic("https://geo.api.gouv.fr/communes")) {
            parameter("nom", q)
            parameter("fields", "nom,codesPostaux")
            parameter("boost", "population")
            parameter("limit", 8)
        }.bodyAsText()
        // A response that is not a JSON array yields an empty list, and array entries that are not
        // objects are dropped.
        return (Json.parseToJsonElement(texte) as? JsonArray)
            .orEmpty()
            .filterIsInstance<JsonObject>()
            .mapNotNull { c ->
                val cp = (c["codesPostaux"] as? JsonArray)?.firstOrNull()?.jsonPrimitive?.contentOrNull
                    ?: return@mapNotNull null
                // Le département correspond aux deux premiers chiffres du code postal.
                val dep = cp.take(2).toIntOrNull() ?: return@mapNotNull null
                // Only the first postal code counts, so "75001" gives departement 75. Entries with
                // no postal code or a non-numeric prefix were skipped above.
                CommuneTrouvee(
                    nom = c["nom"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    codePostal = cp,
                    departement = dep,
                )
            }
    }

    /**
     * Résout une position à partir du nom SAUVEGARDÉ du site (ex. « La Coubre (Vallée
     * Blaise Pascal) ») : on garde la partie avant « ( », « / » ; les « _ » sont des
     * espaces. Le nom normalisé passe par les alias de sites, puis on tente
     * [trouverCommune] tel quel et avec des variantes d'article (« le/la/les »).
     */
    suspend fun localiserSite(nom: String): PositionSite? {
        // For example, "Saint_Palais/Plage" becomes "Saint Palais".
        val propre = nom.substringBefore('(').substringBefore('/').replace('_', ' ').trim()
        // An empty or one-character name returns null without any lookup.
        if (propre.length < 2) return null
        val cle = normaliserLieu(propre)
        // The normalized key is searched as is when no alias matches it.
        val cherche = ALIAS_SITES[cle] ?: cle
        trouverCommune(cherche)?.let { return it }
        // Repli : articles courants ajoutés devant (« la Coubre » vs « Coubre »…).
        for (art in arrayOf("le", "la", "les")) {
            trouverCommune("$art $cherche")?.let { return it }
        }
        return null
    }


/*
 * Resolves French communes and computes routes: a route comes from Google first, then its toll
 * amount is reconciled with HERE using the route's first and last trace points. Both lookups share
 * the one HTTP client passed to the constructor.
 */
    companion object {
        // Clé de l'API HERE ; vide = réconciliation des péages désactivée.
        private const val HERE_KEY = "YOUR_HERE_API_KEY"

        internal fun detailsDebitMatiereString(obj: JsonObject, c: String): String =
            (obj[c] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""
    }
    /**
     * Résout une commune française via geo.api.gouv.fr : préfère un nom normalisé EXACT,
     * sinon un nom qui commence par la recherche, départagé par la population
     * (Bourg → Bourg-en-Bresse, pas Bourgoin).
     */
    private suspend fun trouverCommune(cherche: String): PositionSite? {
        val cleCherche = normaliserLieu(cherche)
        // Asks for at most 15 candidates, ranked by population and limited to the fields read
        // below.
        val reponse = client.get(servicePublic("https://geo.api.gouv.fr/communes")) {
            parameter("nom", cherche)
            parameter("fields", "nom,centre,codeDepartement,population")
            parameter("boost", "population")
            parameter("limit", 15)
        }
        val corps = reponse.bodyAsText()
        // A response that is not a JSON array yields null, while malformed JSON makes the parser
        // throw.
        val tableau = Json.parseToJsonElement(corps) as? JsonArray ?: return null
        val communes = tableau.filterIsInstance<JsonObject>().mapNotNull { c ->
            val coords = (c["centre"] as? JsonObject)
                ?.get("coordinates") as? JsonArray ?: return@mapNotNull null
            // GeoJSON coordinates are ordered longitude then latitude, and any entry missing
            // either is dropped.
            val lon = coords.getOrNull(0)?.jsonPrimitive
                ?.contentOrNull?.toDoubleOrNull() ?: return@mapNotNull null
            val lat = coords.getOrNull(1)?.jsonPrimitive
                ?.contentOrNull?.toDoubleOrNull() ?: return@mapNotNull null
            // métropole uniquement
            if (lat < 41.0 || lat > 51.5 || lon < -5.5 || lon > 10.0) return@mapNotNull null
            // A missing population counts as 0, so that commune only wins when no other candidate
            // has a population.
            val pop = c["population"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L
            val nom = c["nom"]?.jsonPrimitive?.contentOrNull ?: ""
            val dep = c["codeDepartement"]?.jsonPrimitive?.contentOrNull ?: ""
            Triple(PositionSite(nom, dep, lon, lat), pop, normaliserLieu(nom))
        }
        val exact = communes.filter { it.third == cleCherche }
        // Prefix matches are used only when no exact match exists, and they need a space after the
        // search key, so a name that just continues the same word is rejected.
        val choisies = exact.ifEmpty { communes.filter { it.third.startsWith("$cleCherche ") } }
        // Among the kept candidates, the most populous wins (40000 beats 2000); an empty list
        // returns null.
        return choisies.maxByOrNull { it.second }?.first
    }

    /**
     * Itinéraire calculé via Google, puis montant des péages réconcilié avec HERE.
     */
    suspend fun itineraire(depart: String, arrivee: String): Itineraire {
        val google = itineraireGoogle(depart, arrivee)
        return avecPeagesHere(google) // montant réconcilié sur HERE si dispo
    }

    /**
     * Réconciliation des péages avec HERE, entre le premier et le dernier point du tracé,
     * si une clé HERE est configurée et que le tracé a au moins deux points. Sinon :
     * retourne l'itinéraire Google en notant « Google » comme source des péages s'il en a.
     */
    private suspend fun avecPeagesHere(it: Itineraire): Itineraire {
        // A blank key or a trace with fewer than two points skips HERE entirely.
        if (!HERE_KEY.isBlank() && it.trace.size >= 2) {
            val depart = it.trace.first()
            val arrivee = it.trace.last()
            // `coroutineScope` makes the call wait for any child coroutines the reconciliation
            // starts.
            return coroutineScope { avecPeagesHereItineraire(it, depart, arrivee) }
        }
        // The source is marked "Google" only when the route carries a toll value, and null
        // otherwise.
        return it.copy(sourcePeages = if (it.peages != null) "Google" else null)
    }

/*
 * Queries two public HTTP services through one shared Ktor HttpClient and turns their JSON replies
 * into plain numbers: a toll estimate for a route from HERE Routing, and national average fuel
 * prices from the French open-data API. Each call builds its query parameters, reads the body as
 * text, then walks the parsed JSON with safe casts down to the values it needs. The toll lookup
 * turns any failure into null, while the fuel-price lookup lets errors reach the caller.
 */
/**
 * The client comes from the caller and serves every request; the class keeps no other state.
 */

    /**
     * Estimation des péages pour le trajet origine → destination via l'API HERE Routing v8
     * (section « tolls », montants en euros). Renvoie null si l'appel ou la lecture échoue,
     * ou si aucun itinéraire n'est renvoyé.
     */
    private suspend fun peagesHere(
        o: Pair<Double, Double>,
        a: Pair<Double, Double>,
        classe2: Boolean,
    ): Double? {
        // Only the first route is read. For each toll in each section the cheapest readable fare
        // is kept; these are summed and then rounded to cents, so 12.3456 becomes 1234.56, then
        // 1235, then 12.35. A toll with no readable fare adds 0.0.
        return try {
            client.get(servicePublic("https://router.hereapi.com/v8/routes")) {
                parameter("transportMode", if (classe2) "truck" else "car")
                // HERE expects "latitude,longitude", so each pair is sent second element first,
                // which means the pairs hold longitude then latitude.
                parameter("origin", "${o.second},${o.first}")
                parameter("destination", "${a.second},${a.first}")
                parameter("return", "summary,tolls")
                parameter("currency", "EUR")
                // Only class 2 requests send a vehicle profile; car requests send none.
                if (classe2) {
                    // Gabarit du véhicule de classe 2 : poids total, hauteur, nombre d'essieux.
                    parameter("vehicle[grossWeight]", 3500)
                    parameter("vehicle[height]", 260)
                    parameter("vehicle[axleCount]", 2)
                }
                parameter("apiKey", "YOUR_HERE_API_KEY")
            }.bodyAsText()
                .let {
                    ((Json.parseToJsonElement(it) as? JsonObject)?.get("routes") as? JsonArray)
                        ?.firstOrNull() as? JsonObject
                }
                ?.let { r ->
                    (r["sections"] as? JsonArray).orEmpty()
                        .filterIsInstance<JsonObject>()
                        .sumOf { section ->
                            (section["tolls"] as? JsonArray).orEmpty()
                                .filterIsInstance<JsonObject>()
                                .sumOf { peage ->
                                    // `fares` liste les options tarifaires du péage : on garde le
                                    // montant le plus bas (prix converti, sinon prix brut).
                                    (peage["fares"] as? JsonArray).orEmpty()
                                        .filterIsInstance<JsonObject>()
                                        .mapNotNull { f ->
                                            peagesHereMontant(f["convertedPrice"]) ?: peagesHereMontant(f["price"])
                                        }.minOrNull() ?: 0.0
                                }
                        }
                        .let { kotlin.math.round(it * 100.0) / 100.0 }
                }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops. Otherwise the generic
            // branch below would turn a cancel into a null result.
            throw e
        } catch (e: Exception) {
            // Any network or parsing failure gives null, the same result as a reply with no route.
            null
        }
    }

    /**
     * Prix moyens nationaux du gazole et de l'essence (E10), lus dans le jeu de données
     * « prix des carburants en France – flux instantané » : une requête d'agrégation `avg()`,
     * limitée à une ligne.
     */
    suspend fun prixCarburants(): PrixCarburants {
        // A reply without a readable first result throws IllegalStateException. Request errors
        // also reach the caller here, with no catch.
        val r = client.get(servicePublic(
            "https://data.economie.gouv.fr/api/explore/v2.1/catalog/datasets" +
                "/prix-des-carburants-en-france-flux-instantane-v2/records"
        )) {
            // The aliases gazole and essence become the keys of the single result row, and they
            // must match the names read when PrixCarburants is built below.
            parameter("select", "avg(gazole_prix) as gazole, avg(e10_prix) as essence")
            // An avg() without grouping already gives a single row, and the limit keeps the reply
            // to that row.
            parameter("limit", 1)
        }.bodyAsText()
            .let { (Json.parseToJsonElement(it) as? JsonObject)?.get("results") }
            .let { it as? JsonArray }
            ?.firstOrNull()
            .let { it as? JsonObject }
            ?: throw IllegalStateException("prix des carburants illisibles")
        return PrixCarburants(
            prixCarburantsPrix(r, "gazole"),
            prixCarburantsPrix(r, "essence"),
        )
    }


/*
 * Computes an itinerary by trying Routes first and falling back to Directions; if both fail, it
 * throws one error whose wording depends on whether Routes answered HTTP 403 and how Directions
 * failed.
 */

    /**
     * Calcule l'itinéraire via Google (Routes API, repli Directions).
     */
    private suspend fun itineraireGoogle(depart: String, arrivee: String): Itineraire {
        // Routes API en priorité ; repli Directions sinon.
        try {
            return itineraireRoutes(depart, arrivee)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine stops here rather than
            // starting the fallback.
            throw e
        } catch (erreurRoutes: Exception) {
            try {
                return itineraireDirections(depart, arrivee)
            } catch (e: CancellationException) {
                throw e
            } catch (erreurDirections: Exception) {
                // A null message counts as empty, so legacyBloque is then false.
                val legacyBloque = (erreurDirections.message ?: "")
                    .contains("legacy", ignoreCase = true)
                // Only an HTTP 403 response from Routes counts as refused; timeouts or other
                // statuses do not.
                val routesRefusee = erreurRoutes is ResponseException &&
                    erreurRoutes.response.status == HttpStatusCode.Forbidden

                // Every branch calls error(), which throws IllegalStateException, so nothing is
                // returned. Example: Routes 500 plus a Directions IOException gives "Calcul
                // d'itinéraire impossible : " and its message, with no suffix.
                return when {
                    routesRefusee && erreurDirections is ResponseException -> error(
                        "La clé Google n'autorise pas Routes API : vérifiez dans la Google Cloud " +
                            "Console que l'API est activée sur le projet de la clé et autorisée " +
                            "dans ses restrictions.",
                    )
                    // Routes 403 plus a Directions message containing "Legacy" also gives the key
                    // message.
                    routesRefusee && legacyBloque -> error(
                        "La clé Google n'autorise pas Routes API : vérifiez dans la Google Cloud " +
                            "Console que l'API est activée sur le projet de la clé et autorisée " +
                            "dans ses restrictions.",
                    )
                    else -> error(
                        "Calcul d'itinéraire impossible : " +
                            (erreurDirections.message ?: "erreur réseau") +
                            if (routesRefusee) " (Routes API refusée par la clé Google)" else "",
                    )
                }
            }
        }
    }


/*
 * Builds a driving route between two free-text addresses by posting a JSON request to the Google
 * Routes computeRoutes endpoint and turning its reply into an Itineraire. One Ktor client is
 * created per TelranexApi instance and reused. itineraireRoutes assembles the body and sends it
 * with a field mask. It then parses the raw reply text itself, takes the first route, and reads
 * the distance, duration, euro toll price and encoded polyline from it.
 */

    // ── Itinéraire routier via Google Routes API ──
    private suspend fun itineraireRoutes(depart: String, arrivee: String): Itineraire {
        // Both ends are sent as plain addresses, so the server resolves them; TRAFFIC_UNAWARE
        // keeps the duration independent of live traffic.
        val corps = buildJsonObject {
            putJsonObject("origin") { put("address", depart) }
            putJsonObject("destination") { put("address", arrivee) }
            put("travelMode", "DRIVE")
            put("routingPreference", "TRAFFIC_UNAWARE")
            // Demande le prix des péages dans la réponse
            putJsonArray("extraComputations") { add("TOLLS") }
            putJsonObject("routeModifiers") {
                putJsonObject("vehicleInfo") { put("emissionType", "DIESEL") }
            }
            put("languageCode", "fr-FR")
            put("regionCode", "FR")
        }

        // The field mask limits the reply to distance, duration, polyline and toll info, so any
        // other route field read below would come back absent.
        val response = client.post(servicePublic("https://routes.googleapis.com/directions/v2:computeRoutes")) {
            header("X-Goog-Api-Key", "YOUR_GOOGLE_MAPS_API_KEY")
            // Masque de champs : réponse minimale
            header(
                "X-Goog-FieldMask",
                "routes.distanceMeters,routes.duration,routes.polyline.encodedPolyline," +
                    "routes.travelAdvisory.tollInfo"
            )
            contentType(ContentType.Application.Json)
            setBody(corps.toString())
        }.bodyAsText()

        val root = Json.parseToJsonElement(response) as? JsonObject
        // A reply that is not an object, lacks a routes array or has an empty one ends in error(),
        // which throws IllegalStateException naming both addresses.
        val route = (root?.get("routes") as? JsonArray)?.firstOrNull() as? JsonObject
            ?: error("aucun itinéraire trouvé entre « $depart » et « $arrivee »")

        // Péages : travelAdvisory.tollInfo.estimatedPrice = [{currencyCode, units, nanos}]
        val nombre = { el: JsonElement? ->
            el?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0
        }
        // Only the EUR entry counts, as units plus nanos/1e9: units "12" with nanos 500000000
        // gives 12.5. Without tollInfo or a EUR price, peages stays null rather than 0.
        val peages = (route["travelAdvisory"] as? JsonObject)?.get("tollInfo")
            ?.let { it as? JsonObject }
            ?.let {
                ((it["estimatedPrice"] as? JsonArray) ?: emptyList())
                    .filterIsInstance<JsonObject>()
                    .find { prix -> prix["currencyCode"]?.jsonPrimitive?.contentOrNull == "EUR" }
                    ?.let { prix -> nombre(prix["units"]) + nombre(prix["nanos"]) / 1e9 }
            }

        return Itineraire(
            depart = depart,
            arrivee = arrivee,
            // distance en mètres
            distanceMetres = route["distanceMeters"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L,
            // durée au format "1234s"
            dureeSecondes = route["duration"]?.jsonPrimitive?.contentOrNull
                ?.removeSuffix("s")?.toDoubleOrNull()?.toLong() ?: 0L,
            peages = peages,
            trace = decoderPolyline(
                (route["polyline"] as? JsonObject)?.get("encodedPolyline")
                    ?.jsonPrimitive?.contentOrNull ?: ""
            ),
            source = "Routes"
        )
    }


/*
 * Builds Google Directions and Static Maps requests on one shared Ktor client and turns the
 * answers into an Itineraire or raw image bytes. For Directions, the JSON status is checked first,
 * then the first route's first leg supplies the addresses, distance, duration and a decoded
 * polyline. For the map, each trace with at least two points is thinned, re-encoded and given a
 * numbered start marker; when no trace qualifies, the map falls back to a fixed center and zoom.
 * Failures are thrown through error() rather than returned as null.
 */
// TelranexApi asks Google for directions and for a static map, reading the answers.
// Declared elsewhere and used here:
//   private fun itineraireDirectionsValeur(etape: JsonObject, cle: String): Long
//   COULEURS_TRAJETS (top level of this file), decoderPolyline, encoderPolyline (Polyline.kt)

    // ── Itinéraire — Google Directions ────────────

    private suspend fun itineraireDirections(depart: String, arrivee: String): Itineraire {
        val json = client.get(servicePublic("https://maps.googleapis.com/maps/api/directions/json")) {
            parameter("origin", depart)
            parameter("destination", arrivee)
            parameter("language", "fr")
            parameter("region", "fr")
            parameter("key", "YOUR_GOOGLE_MAPS_API_KEY")
        }.bodyAsText()
        // A body that is not a JSON object throws IllegalStateException through error.
        val racine = Json.parseToJsonElement(json) as? JsonObject
            ?: error("réponse illisible")
        val statut = racine["status"]?.jsonPrimitive?.contentOrNull
        if (statut != "OK") {
            // Any status other than OK throws. The message is a French text for ZERO_RESULTS or
            // NOT_FOUND; otherwise it is Google's error_message, then the raw status, then a
            // generic text when the status is missing.
            error(when (statut) {
                "ZERO_RESULTS" -> "aucun itinéraire routier"
                "NOT_FOUND" -> "adresse introuvable"
                else -> racine["error_message"]?.jsonPrimitive?.contentOrNull ?: statut ?: "erreur Google"
            })
        }
        // Only the first route and its first leg are read, so alternative routes and further legs
        // are ignored.
        val route = (racine["routes"] as JsonArray).first() as JsonObject
        val leg = (route["legs"] as JsonArray).first() as JsonObject
        // Google's formatted addresses replace the caller's input when present; otherwise the
        // input strings are kept.
        val departAdresse = leg["start_address"]?.jsonPrimitive?.contentOrNull ?: depart
        val arriveeAdresse = leg["end_address"]?.jsonPrimitive?.contentOrNull ?: arrivee
        val distanceMetres = itineraireDirectionsValeur(leg, "distance")
        val dureeSec = itineraireDirectionsValeur(leg, "duration")
        // A missing overview polyline becomes an empty string, which is passed to decoderPolyline
        // as is.
        val points = (route["overview_polyline"] as? JsonObject)
            ?.get("points")?.jsonPrimitive?.contentOrNull.orEmpty()
        return Itineraire(
            depart = departAdresse,
            arrivee = arriveeAdresse,
            distanceMetres = distanceMetres,
            dureeSecondes = dureeSec,
            peages = null,
            trace = decoderPolyline(points),
            source = "Directions",
        )
    }

    // ── Carte — Google Static Maps ───────────

    /**
     * Fond de carte routier (Google Static Maps), avec pour chaque
     * itinéraire son tracé (encoded polyline), son point de départ numéroté et
     * la fin du premier tracé marquée ; sans tracé, la carte est centrée sur la France.
     */
    suspend fun carteGoogle(
        traces: List<List<Pair<Double, Double>>>,
        largeur: Int,
        hauteur: Int,
    ): ByteArray = client.get(servicePublic("https://maps.googleapis.com/maps/api/staticmap")) {
        // Each side is clamped to 100..640, so a request for 50x900 becomes 100x640.
        parameter("size", "${largeur.coerceIn(100, 640)}x${hauteur.coerceIn(100, 640)}")
        // Scale 2 asks for double pixel density over the same map area.
        parameter("scale", 2)
        parameter("language", "fr")
        parameter("region", "fr")
        // Traces with fewer than two points draw no path and get no marker.
        val avecTrace = traces.filter { it.size >= 2 }
        if (avecTrace.isEmpty()) {
            parameter("center", "46.6,2.4")
            parameter("zoom", 5)
        } else {
            // Le tracé est allégé avant d'être encodé : un point sur `pas`,
            // plus le dernier point.
            val maxPoints = max(60, 300 / avecTrace.size)
            avecTrace.forEachIndexed { i, trace ->
                val couleur = COULEURS_TRAJETS[i % COULEURS_TRAJETS.size]
                // maxPoints is max(60, 300 / number of traces), so one trace keeps about 300
                // points, three keep 100 each, and six or more fall to the floor of 60. Example:
                // 1000 points with maxPoints 300 gives pas 3, which keeps indices 0, 3, …, 999 and
                // then appends the last point again.
                val pas = max(1, trace.size / maxPoints)
                val allege = trace.filterIndexed { idx, _ -> idx % pas == 0 } + trace.last()
                // path and markers are appended rather than set, so each trace adds its own
                // repeated query parameter.
                url.parameters.append("path", "color:0x${couleur}ff|weight:5|enc:${encoderPolyline(allege)}")
                // Marqueur numéroté au départ du tracé.
                url.parameters.append("markers", "color:0x${couleur}|label:${i + 1}|${trace.first().second},${trace.first().first}")
            }
            // Only the end of the first drawable trace gets the red S marker.
            val destination = avecTrace.first().last()
            // Pairs hold longitude first, so markers write second then first to produce lat,lng.
            url.parameters.append("markers", "color:0xdc2626|label:S|${destination.second},${destination.first}")
        }
        parameter("key", "YOUR_GOOGLE_MAPS_API_KEY")
    }.readRawBytes()


/*
 * Reads the Telranex2 planning from the web service and builds the JSON bodies for planning
 * changes. planningJour and fichePlanning fetch raw text through lireTexte on a path relative to
 * the service, then decode it with the shared json instance. corpsFichePlanning makes no request
 * and only turns a ModificationPlanning into a JSON string.
 */
/**
 * Client de l'API du web service Telranex2.
 */

    /**
     * Récupère le planning de tous les secteurs à la date indiquée.
     * Une réponse vide ou `null` donne une liste vide.
     */
    suspend fun planningJour(date: String): List<CreneauPlanning> {
        val texte = lireTexte("planning_au_jour_tout_secteur/$date").trim()
        // A blank body or the literal text null is handled before it reaches the decoder, which
        // expects a JSON array.
        if (texte.isEmpty() || texte == "null") return emptyList()
        return json
            .decodeFromString(ListSerializer(CreneauPlanningJson.serializer()), texte)
            .map { it.versCreneau() }
    }

    /**
     * There is no empty-response guard here, so a blank or null body goes straight to the decoder
     * and fails there.
     */
    suspend fun fichePlanning(id: Long): FichePlanning =
        json.decodeFromString(
            FichePlanning.serializer(),
            lireTexte("affiche_fiche_planning/$id").trim(),
        )

    /**
     * Construit le corps JSON d'une modification de fiche planning.
     * `secteur` est `{id, nom}`.
     */
    fun corpsFichePlanning(m: ModificationPlanning, utilisateur: String): String =
        buildJsonObject {
            put("id_planning_intervention", m.id)
            put("niveau_importance", m.importance)
            put("date_intervention_reelle", m.date)
            // The date and the start time are concatenated and then parsed as a Long, so both must
            // be digits only or toLong throws.
            put("date_heure_debut", (m.date + m.heureDebut).toLong())
            // The end uses dateFin rather than date, so an intervention can end on a different day
            // from its start.
            put("date_heure_fin", (m.dateFin + m.heureFin).toLong())
            put("heure_debut", m.heureDebut)
            put("heure_fin", m.heureFin)
            put("secteur", buildJsonObject {
                put("id", m.secteur.id)
                put("nom", m.secteur.nom)
            })
            // Only the requester name is trimmed; the other text fields are sent as given.
            put("demandeur", m.demandeur.trim())
            put("descriptif_court", m.descriptif)
            put("activites", buildJsonObject {
                put("colmatage", m.activites.colmatage)
                put("obturation", m.activites.obturation)
                put("resine", m.activites.resine)
                put("prise_de_cote", m.activites.priseDeCote)
            })
            putJsonArray("types_intervention") {
                // Only the id of each intervention type is sent, not the whole object.
                m.typesIntervention.forEach { add(it.id) }
            }
            putJsonArray("techniciens_affectes") {
                // Each entry is destructured into the planning technician id and the employee
                // record, and only the employee's idSalarie is kept.
                m.techniciens.forEach { (idTech, salarie) ->
                    add(buildJsonObject {
                        put("id_tech_planning", idTech)
                        put("id_salarie", salarie.idSalarie)
                    })
                }
            }
            put("modifie_par", utilisateur)
        }.toString()


/*
 * Sends a planning sheet to the server as a JSON PUT request and turns a reply that signals an
 * error into an exception. The body is built by corpsFichePlanning and the request runs inside
 * appel under the route name. The raw reply text is then parsed, and a reply that is not JSON or
 * carries no error marker ends the call normally.
 */
// This file shows part 11 of 29 of the TelranexApi class. This part sends a planning sheet
// to the server and checks the JSON reply for an error.
// Members used here and declared in other parts:
//   private fun url(route: String): String
//   private suspend fun appel(route: String, bloc: suspend () -> String): String
//   fun corpsFichePlanning(m: ModificationPlanning, utilisateur: String): String

    /**
     * Envoie une fiche de planning au serveur. On lève une exception si la réponse
     * signale une erreur (`statut` à « erreur » ou `false`).
     */
    suspend fun enregistrerFichePlanning(m: ModificationPlanning, utilisateur: String) {
        val brut = appel("enregistrer_fiche_planning") {
            val reponse = client.put(url("enregistrer_fiche_planning")) {
                contentType(ContentType.Application.Json)
                setBody(corpsFichePlanning(m, utilisateur))
            }
            reponse.bodyAsText()
        }
        val texte = brut.trim()
        // Text that is not valid JSON becomes null here, so it never raises an error.
        val r = runCatching { Json.parseToJsonElement(texte) }.getOrNull()
        // For an array reply, only its first element is checked; an empty array gives null.
        val premier = if (r is JsonArray) r.firstOrNull() else r
        val objet = premier as? JsonObject
        // Lowercasing makes the check case-insensitive, so "ERREUR" matches "erreur".
        val statut = (objet?.get("statut") as? JsonPrimitive)?.contentOrNull?.lowercase()
        // A bare false, or [false], also counts as an error; true or any other primitive does not.
        val erreur = statut == "erreur" || (premier as? JsonPrimitive)?.booleanOrNull == false
        if (erreur) {
            val message = (objet?.get("message") as? JsonPrimitive)?.contentOrNull
                ?: "Le serveur a refusé l'enregistrement de la fiche."
            // error throws an IllegalStateException carrying the server's message, or the default
            // text when none is given.
            error(message)
        }
    }

/*
 * Fetches a quote's PDF and a job folder's time entries through the shared ktor client. The PDF
 * call returns the raw bytes only when they carry the PDF signature. It returns null for a 404,
 * and turns other response errors into IllegalStateException, using the server's fault string when
 * one can be read. The time-entry call reads the response as plain text and accepts either an
 * object or an array wrapping one. It builds the entries and totals with the pointagesFab* field
 * readers and orders the entries newest first.
 */
// This excerpt shows part 12 of 29 of the TelranexApi class: the PDF quote printing call,
// the fault-message extraction on errors, and the parsing of a job-sheet's time entries.
// Members used here but declared in other parts of the class:
//   private fun url(route: String): String
//   private suspend fun lireTexte(route: String): String
//   private fun pointagesFabString(json: JsonObject, key: String): String
//   private fun pointagesFabInt(json: JsonObject, key: String): Int
//   private fun pointagesFabBoolean(json: JsonObject, key: String): Boolean
//   private fun pdfImpressionDevisLambda(timeout: HttpTimeoutConfig)

    /**
     * Appelle `impression_devis_colmatage_telranex/{numDevis}` et renvoie le PDF brut du devis.
     *
     * Renvoie `null` si le devis est inconnu (404) ou si la réponse ne commence pas par `%PDF`.
     * Les autres échecs remontent en [IllegalStateException], avec le `faultstring` de la réponse
     * quand il y en a un.
     */
    suspend fun pdfImpressionDevis(numDevis: Long): ByteArray? {
        val route = "impression_devis_colmatage_telranex/$numDevis"
        // Only ResponseException is handled here; any other failure, such as a request timeout or
        // network error, reaches the caller unchanged.
        return try {
            // The timeout block configures this request's own timeout. takeIf requires more
            // than four bytes, so a body of exactly the four signature bytes also gives null, as
            // does any non-PDF body such as an HTML page.
            client.get(url(route)) {
                // Délai propre à cette requête.
                timeout { requestTimeoutMillis = 120_000; socketTimeoutMillis = 120_000 }
            }.readRawBytes().takeIf { o -> o.size > 4 && o[0] == 0x25.toByte() && o[1] == 0x50.toByte() && o[2] == 0x44.toByte() && o[3] == 0x46.toByte() }
        } catch (e: ResponseException) {
            // An unknown quote and a non-PDF body both end as null, so callers cannot tell them
            // apart.
            if (e.response.status == HttpStatusCode.NotFound) return null
            // Message d'erreur du corps JSON (fault.faultstring) plutôt que le corps brut.
            val raison = runCatching { Json.parseToJsonElement(e.response.bodyAsText()).jsonObject["fault"]?.jsonObject?.get("faultstring")?.jsonPrimitive?.contentOrNull }.getOrNull()
            // Because the lookup above runs in runCatching, a non-JSON body or a missing fault or
            // faultstring falls back to the generic text with the numeric status, e.g. "Erreur
            // serveur (500)". The original exception is kept as the cause.
            throw IllegalStateException(raison ?: "Erreur serveur (${e.response.status.value}) sur « impression_devis_colmatage_telranex »", e)
        }
    }

    // ---- Pointages d'un dossier FAB -----------------------------------------

    /**
     * Appelle `pointage_fab_dossier/{di}` puis décode le **texte brut** de la réponse.
     * Parsing défensif : texte non-JSON → valeurs par défaut.
     */
    suspend fun pointagesFab(di: Long): PointagesFab {
        val docString = lireTexte("pointage_fab_dossier/$di")
        // Whitespace is trimmed before parsing, and any parse error becomes null instead of an
        // exception.
        val piece = runCatching { Json.parseToJsonElement(docString.trim()) }.getOrNull()
        // La réponse peut être un tableau : on en prend le premier élément.
        val base = (piece as? JsonArray)?.firstOrNull() ?: piece
        // After unwrapping, anything that is not an object (null, an empty array, a primitive)
        // yields a default PointagesFab.
        val base2 = base as? JsonObject ?: return PointagesFab()

        // A missing or non-object totaux becomes an empty object, so the total readers below still
        // run against it.
        val nT = base2["totaux"] as? JsonObject ?: JsonObject(emptyMap())
        // A non-array pointages gives no entries, and filterIsInstance silently drops array
        // elements that are not objects.
        val jsonElements = (base2["pointages"] as? JsonArray) ?: emptyList()
        // An id that does not parse becomes 0L. The date keeps only the first ten characters, and
        // the sort compares these as strings, with ties ordered by ascending id, e.g. ids 7 and 3
        // on the same date come out 3, then 7.
        val lignes = jsonElements.filterIsInstance<JsonObject>().map { ligne ->
            PointageFab(
                id = pointagesFabString(ligne, "id_pointage").toLongOrNull() ?: 0L,
                activite = pointagesFabString(ligne, "activite"),
                salarie = pointagesFabString(ligne, "salarie"),
                date = pointagesFabString(ligne, "date_debut").take(10),
                complement = pointagesFabString(ligne, "complement"),
                weekend = pointagesFabBoolean(ligne, "weekend"),
                verrouille = pointagesFabBoolean(ligne, "verrouille"),
                responsableAtelier = pointagesFabString(ligne, "responsable_atelier"),
                minutesHn = pointagesFabInt(ligne, "duree_hn_minutes"),
                minutesHs = pointagesFabInt(ligne, "duree_hs_minutes"),
                minutesTotal = pointagesFabInt(ligne, "duree_totale_minutes"),
            )
        }.sortedWith(
            // Plus récent d'abord ; à date égale, par id croissant.
            compareByDescending(PointageFab::date).thenBy(PointageFab::id))
        // Totals are read from totaux, not summed from the entries, so they can differ from the
        // entries' own durations.
        return PointagesFab(
            titre = pointagesFabString(base2, "titre"),
            numDossier = pointagesFabString(base2, "num_dossier"),
            minutesHn = pointagesFabInt(nT, "duree_hn_minutes"),
            minutesHs = pointagesFabInt(nT, "duree_hs_minutes"),
            minutesTotal = pointagesFabInt(nT, "duree_totale_minutes"),
            lignes = lignes,
        )
    }


/*
 * Fetches one dossier's material-cost response as text and maps it into a DetailsDebitMatiere.
 * Parsing is lenient: unparseable text, or a root that is not an object, gives a default result.
 * Missing nested objects become empty ones, so the field reads further down run unchanged.
 * Calculation lines are sorted by numeric id before they are mapped.
 */

    /**
     * Détail du calcul coût matière d'un dossier (ouvre_details_debit_mat_dossier).
     * Une réponse illisible ou vide donne un détail par défaut.
     */
    suspend fun detailsDebitMatiere(di: Long): DetailsDebitMatiere {
        val texte = lireTexte("ouvre_details_debit_mat_dossier/$di")
        // runCatching turns a parse failure into null, which reaches the default return below.
        val racine = runCatching { Json.parseToJsonElement(texte.trim()) }.getOrNull()
        // La réponse peut être un tableau : seul le premier élément compte.
        val element = if (racine is JsonArray) racine.firstOrNull() else racine
        val o = element as? JsonObject ?: return DetailsDebitMatiere()
        val heures = o["heures"] as? JsonObject ?: JsonObject(emptyMap())
        val client = o["client"] as? JsonObject ?: JsonObject(emptyMap())
        // Entries that are not objects are dropped. Ids that do not parse sort as 0, so ids "3",
        // "x", "1" come out as x, 1, 3.
        val lignes = (o["lignes_calcul"] as? JsonArray ?: emptyList())
            .filterIsInstance<JsonObject>()
            .sortedBy { detailsDebitMatiereString(it, "id_ligne").toLongOrNull() ?: 0L }
            .map { l ->
                val qte = detailsDebitMatiereDouble(l, "qte")
                val taux = detailsDebitMatiereDouble(l, "taux")
                val total = detailsDebitMatiereDouble(l, "total_ht")
                // A missing qte or taux counts as 0, which makes brut 0 and the coefficient 1. For
                // example, qte 2, taux 5 and total 15 give 1.5.
                val brut = (qte ?: 0.0) * (taux ?: 0.0)
                LigneCoutFab(
                    detailsDebitMatiereString(l, "id_ligne").toLongOrNull() ?: 0L,
                    detailsDebitMatiereString(l, "designation"),
                    qte,
                    taux,
                    // Coefficient total / brut, 1 si le brut est nul ou le total absent.
                    if (total != null && brut != 0.0) total / brut else 1.0,
                )
            }
        return DetailsDebitMatiere(
            prixMaxAcier = detailsDebitMatiereDouble(o, "prix_moyen_acier"),
            lignes = lignes,
            deltaHn = detailsDebitMatiereDelta(detailsDebitMatiereString(heures, "hn_duree"), detailsDebitMatiereBoolean(heures, "hn_positif")),
            deltaHs = detailsDebitMatiereDelta(detailsDebitMatiereString(heures, "hs_duree"), detailsDebitMatiereBoolean(heures, "hs_positif")),
            observations = rtfVersTexte(detailsDebitMatiereString(o, "observations_calcul_divers")),
            idCompte = detailsDebitMatiereString(client, "id_compte").toLongOrNull() ?: 0L,
            idSite = detailsDebitMatiereString(client, "id_site").toLongOrNull() ?: 0L,
        )
    }

/*
 * Builds a JSON materials report for one file, sends it with an HTTP PUT through the injected Ktor
 * client, and reads the server's JSON reply. Line items get 1-based order numbers, and their
 * totals are rounded to two decimals. Absent numeric values are written as explicit JSON nulls.
 * The reply is reduced to a status and a message: an "erreur" status throws, and any other reply
 * returns the message.
 */
/**
 * The only state is the injected client, so separate calls share nothing beyond it.
 */

    // ── Materials report (Débit matière) ─────────────────────────────────────

    /** Enregistre le rapport matière d'un dossier. */
    suspend fun enregistrerDebitMatiere(di: Long, d: DetailsDebitMatiere): String {
        // Écrit la valeur numérique, ou null si elle est absente.
        fun JsonObjectBuilder.nombre(cle: String, v: Double?): JsonElement? =
            if (v == null) put(cle, JsonNull) else put(cle, v)

        // The payload is serialized to a string up front, so setBody sends finished JSON text.
        val body = buildJsonObject {
            put("id_dossier", di)
            put("observations_calcul_divers", d.observations)
            put("lignes_calcul", buildJsonArray {
                d.lignes.forEachIndexed { index, l: LigneCoutFab ->
                    add(buildJsonObject {
                        val id = l.id
                        // Negative ids are sent as 0. For example, id -3 becomes 0 and id 12 stays
                        // 12.
                        put("id_ligne", if (id < 0) 0L else id)
                        // The order comes from the position in d.lignes, not from the id, so the
                        // third line always gets 3.
                        put("ordre", index + 1)
                        put("designation", l.designation)
                        nombre("qte", l.quantite)
                        nombre("taux", l.taux)
                        // Rounding works by scaling by 100. For example, 3.14159 becomes 314.159,
                        // which rounds to 314 and gives 3.14.
                        put("total_ht", arrondi2(l.totalHt))
                    })
                }
            })
            put("total_fab", arrondi2(d.totalFab))
            put("petroseal", buildJsonObject {
                put("etude_hn", d.etudeHn)
                put("etude_hs", d.etudeHs)
                nombre("volume_pates", d.volumePates)
                // An explicit branch keeps the key present with a JSON null instead of dropping
                // it.
                if (d.robinets12 == null) put("robinets_1_2", JsonNull) else put("robinets_1_2", d.robinets12)
                if (d.robinets14 == null) put("robinets_1_4", JsonNull) else put("robinets_1_4", d.robinets14)
                nombre("prix_fab_hn", d.prixFabHn)
                nombre("prix_fab_hs", d.prixFabHs)
                nombre("prix_spe", d.prixSpe)
                nombre("prix_fab_urg", d.prixFabUrg)
                put("delais_fab_hn", d.delaisFabHn)
                put("delais_fab_hs", d.delaisFabHs)
                put("commentaires", d.commentaires)
            })
        }.toString()
        val texte = appel("enregistre_debit_mat_dossier") {
            client.put(url("enregistre_debit_mat_dossier")) {
                contentType(ContentType.Application.Json)
                setBody(body)
            }.bodyAsText()
        }

        // La réponse peut être un objet ou un tableau dont seul le premier objet compte.
        val r = runCatching { Json.parseToJsonElement(texte.trim()) }.getOrNull()
            .let { if (it is JsonArray) it.firstOrNull() else it } as? JsonObject
            ?: return ""
        // The status is trimmed and lowercased, so " Erreur " still matches. A missing status
        // becomes "" and counts as success.
        val statut = (r["statut"] as? JsonPrimitive)?.contentOrNull?.trim()?.lowercase() ?: ""
        val message = (r["message"] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""
        if (statut == "erreur") {
            // If the server gives no message, a fixed French fallback text is used.
            throw IllegalStateException(message.ifEmpty { "Le serveur a refusé l'enregistrement." })
        }
        // An unparseable or non-object reply already returned "" above, so callers cannot tell it
        // apart from a success with an empty message.
        return message
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun arrondi2(v: Double): Double = kotlin.math.round(v * 100.0) / 100.0


/*
 * Turns the server's quote responses into app models. listeDevis posts search criteria as a JSON
 * body and maps each element of the returned array to a DevisResume. devis fetches one quote by
 * number and builds a DevisLu from its root object through devisDepuisJson and texteJson. Both
 * methods parse the text inside runCatching, so unreadable text gives an empty list or null
 * instead of an exception. No state is kept between calls, and the methods can be called in any
 * order.
 */
/**
 * Client de l'API Telranex.
 */

    /**
     * Recherche serveur des devis (POST liste_global_devis_recherche).
     * Le numéro de devis est réduit à ses chiffres puis converti en nombre (0 à défaut) ; le numéro
     * d'OT et le critère global sont envoyés sans espaces de bord. Une réponse illisible donne une
     * liste vide.
     */
    suspend fun listeDevis(c: CriteresDevis): List<DevisResume> {
        // Kotlin's toLongOrNull returns null on an empty string or on overflow, so both cases send
        // 0. For example, "DV-00123" keeps "00123", which becomes 123. A string of more than
        // nineteen digits becomes 0.
        val numDevis = c.numeroDevis.filter { it.isDigit() }.toLongOrNull() ?: 0L
        // The body is built as a JsonObject and serialized with toString, so quoting and escaping
        // of the OT number and the global text are left to kotlinx.
        val corps = buildJsonObject {
            put("nUm_devis", numDevis)
            put("sNum_ot", c.numeroOt.trim())
            put("sInfo_global", c.global.trim())
        }.toString()
        val texte = posterTexte("liste_global_devis_recherche", corps)
        // Trimming first lets surrounding whitespace pass. A parse failure becomes null rather
        // than propagating.
        val racine = runCatching { Json.parseToJsonElement(texte.trim()) }.getOrNull()
        // Any root that is not an array gives an empty list. That covers an object, a primitive or
        // a failed parse.
        val tableau = (racine as? JsonArray) ?: return emptyList()
        // mapNotNull drops elements that are not objects and elements whose nId_devis is missing
        // or not a valid Long. The other fields never reject a row.
        return tableau.mapNotNull { element ->
            val o = element as? JsonObject ?: return@mapNotNull null
            // Each field has its own default. An unreadable total becomes 0.0 and an unreadable
            // status becomes 0. The date keeps at most its first ten characters, and shorter
            // strings stay whole.
            DevisResume(
                id = listeDevisString(o, "nId_devis").toLongOrNull() ?: return@mapNotNull null,
                societe = listeDevisString(o, "sSOciete"),
                site = listeDevisString(o, "sSite"),
                date = listeDevisString(o, "dAte_devis").take(10),
                demandeur = listeDevisString(o, "sDemandeur"),
                numeroDossier = listeDevisString(o, "sNum_dossier"),
                appareil = listeDevisString(o, "sNum_appareil"),
                unite = listeDevisString(o, "sUnite"),
                totalHt = listeDevisString(o, "rTotal_ht").toDoubleOrNull() ?: 0.0,
                attachementSigne = listeDevisBoolean(o, "bAttachement_signe"),
                sousTraite = listeDevisBoolean(o, "bSoustraitance"),
                enConcurrence = listeDevisBoolean(o, "bConcurrence"),
                statut = listeDevisString(o, "nBStatus").toIntOrNull() ?: 0,
            )
        }
    }

    /**
     * Lecture complète d'un devis (affiche_devis_colmatage/{numDevis}) ; null si la réponse n'est ni
     * un objet JSON ni un tableau dont le premier élément en est un.
     */
    suspend fun devis(numDevis: Long): DevisLu? {
        // The number is written in decimal straight into the path. For example, 42 gives
        // "affiche_devis_colmatage/42".
        val texte = lireTexte("affiche_devis_colmatage/$numDevis")
        // An array response is reduced to its first element. An empty array yields null through
        // firstOrNull.
        val element = runCatching { Json.parseToJsonElement(texte.trim()) }.getOrNull()
            .let { if (it is JsonArray) it.firstOrNull() else it }
        // A primitive, a JSON null or a failed parse all end here with a null result.
        val racine = element as? JsonObject ?: return null
        // The journal and the index history share texteJson's rules. Blank text becomes null, and
        // an object or array is kept as its raw JSON text.
        return DevisLu(
            devis = devisDepuisJson(racine),
            journal = journalDepuisJson(racine),
            indices = texteJson(racine, "historique_indices"),
        )
    }

    /** « journal_sauvegardes » du JSON → texte brut, ou null s'il est absent ou vide. */
    private fun journalDepuisJson(o: JsonObject): String? = texteJson(o, "journal_sauvegardes")

    /**
     * Lit un champ texte optionnel du JSON : {@code null} s'il est absent ou vide, sinon son
     * contenu brut (chaîne simple ou, pour les champs objet/liste, sa représentation JSON).
     */
    private fun texteJson(o: JsonObject, cle: String): String? = when (val el = o[cle]) {
        is JsonPrimitive -> el.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
        is JsonObject, is JsonArray -> el.toString()
        else -> null
    }

    /** Traduit l'objet JSON du devis. */
    private fun devisDepuisJson(o: JsonObject): Devis {
        // One empty object serves as the fallback for every missing section, so the reads below
        // need no null checks.
        val vide = JsonObject(emptyMap())
        val client = devisDepuisJsonObject(o, vide, "client")
        val tech = devisDepuisJsonObject(o, vide, "details_techniques")
        val fin = devisDepuisJsonObject(o, vide, "financier")
        val opt = devisDepuisJsonObject(o, vide, "options")

        // Each label list is read with its own id and label keys. charges_client uses key names
        // that differ from those of the two product lists.
        val types = devisDepuisJsonLignes(o, "types_fuites", "IDLigneDevis", "LibProd")
        val pieces = devisDepuisJsonLignes(o, "types_pieces", "IDLigneDevis", "LibProd")
        val chargesClient = devisDepuisJsonLignes(o, "charges_client", "IDligne_charge_client", "libellechargeclient")
        // Ids fall back by position: the third line without an id gets -3, so fallback ids never
        // repeat within one quote. The code lookups take the first key whose value is not blank.
        // codeTypeMoFo is uppercased with Locale.ROOT so the result does not depend on the device
        // locale. For example, with "mo_fo" blank and "MOFO" set to "fo", the result is "FO".
        val lignes = devisDepuisJsonListe(o, "lignes_devis").mapIndexed { i, l ->
            LigneDevis(
                // À défaut d'IDLigneDevis, un identifiant négatif distinct par ligne.
                id = devisDepuisJsonString(l, "IDLigneDevis").toLongOrNull() ?: -(i + 1L),
                reference = devisDepuisJsonString(l, "Reference"),
                designation = devisDepuisJsonString(l, "LibProd"),
                // Premier code non vide parmi les variantes de clé.
                codeService = listOf("code_service", "CodeService", "codeservice")
                    .firstNotNullOfOrNull { k -> devisDepuisJsonString(l, k).ifBlank { null } } ?: "",
                moFo = (listOf("mo_fo", "MOFO", "type_mo_fo", "MoFo")
                    .firstNotNullOfOrNull { k -> devisDepuisJsonString(l, k).ifBlank { null } } ?: "").uppercase(Locale.ROOT),
                quantite = devisDepuisJsonDouble(l, "Quantite"),
                prixVente = devisDepuisJsonDouble(l, "PrixVente"),
            )
        }

        // Missing or unreadable fields fall back to defaults: 0 for ids and counters, and "M." for
        // a blank title. type_impression "2" stays 2, while "7" or "abc" becomes 4. The imputation
        // section is looked up separately for idSiteSociete and for site.
        return Devis(
            numero = devisDepuisJsonString(o, "IDDevis"),
            indice = devisDepuisJsonString(o, "Indice").toIntOrNull() ?: 0,
            saisiPar = devisDepuisJsonString(o, "SaisiPar"),
            saisiLe = devisDepuisJsonFr(devisDepuisJsonString(o, "SaisiLe")),
            modifieLe = devisDepuisJsonFr(devisDepuisJsonString(o, "devismodifiele")),
            idDossierTelranex = devisDepuisJsonString(o, "IDINFODOSSIER_TELRANEX").toLongOrNull() ?: 0L,
            numeroReinjection = devisDepuisJsonString(o, "num_reinjection").toIntOrNull() ?: 0,
            numeroDi = devisDepuisJsonString(o, "num_di").toLongOrNull() ?: 0L,
            idCompteClient = devisDepuisJsonString(client, "IDcompte_client").toLongOrNull() ?: 0L,
            idSiteClient = devisDepuisJsonString(client, "IDsite_client").toLongOrNull() ?: 0L,
            idSiteSociete = devisDepuisJsonString(devisDepuisJsonObject(o, vide, "imputation"), "IDsite_societe").toLongOrNull() ?: 0L,
            observations = rtfVersTexte(devisDepuisJsonString(tech, "Observations")),
            redacteur = devisDepuisJsonString(devisDepuisJsonObject(o, vide, "redacteur"), "nom"),
            attachementSigne = devisDepuisJsonBoolean(opt, "ATT_signe"),
            mailEnvoye = devisDepuisJsonBoolean(opt, "mail_envoye"),
            date = devisDepuisJsonIso(devisDepuisJsonString(o, "DateDevis")),
            numeroDossier = devisDepuisJsonString(o, "Dossiernumero"),
            numeroOt = devisDepuisJsonString(o, "num_OT"),
            imputation = devisDepuisJsonString(devisDepuisJsonObject(o, vide, "imputation"), "Nomdusite"),
            vRef = devisDepuisJsonString(o, "vrefcontrat"),
            numeroContrat = devisDepuisJsonString(o, "numcontrat"),
            pression = devisDepuisJsonDouble(tech, "Pression"),
            temperature = devisDepuisJsonDouble(tech, "Temperature"),
            unite = devisDepuisJsonString(tech, "Unite"),
            appareil = devisDepuisJsonString(tech, "Appareil"),
            delaisType = devisDepuisJsonString(tech, "delais_type"),
            delais = devisDepuisJsonString(tech, "Delais"),
            societe = devisDepuisJsonString(client, "societe_devis_colmatage"),
            site = devisDepuisJsonString(client, "site_devis_colma"),
            civilite = devisDepuisJsonString(client, "civilite_devis_colma").ifBlank { "M." },
            demandeur = devisDepuisJsonString(client, "Demandeur"),
            email = devisDepuisJsonString(client, "email_demandeur"),
            remarque = devisDepuisJsonString(o, "remarque_interne"),
            enConcurrence = devisDepuisJsonBoolean(opt, "en_concurrence"),
            plusValue = devisDepuisJsonBoolean(fin, "plus_value"),
            montantPlusValue = devisDepuisJsonDouble(fin, "montant_plus_value"),
            sousTraite = devisDepuisJsonBoolean(opt, "sous_traitance"),
            // type_impression (1..4) s'il est présent et cohérent ; sinon 4 par défaut.
            typeImpression = devisDepuisJsonString(opt, "type_impression").toIntOrNull()
                ?.takeIf { it in 1..4 }
                ?: 4,
            typesFuites = types,
            typesPieces = pieces,
            chargesClient = chargesClient,
            lignes = lignes,
            totalHtFo = devisDepuisJsonDouble(fin, "total_fo"),
            totalHtMo = devisDepuisJsonDouble(fin, "total_mo"),
            remiseGlobale = devisDepuisJsonDouble(fin, "pourcentage_remise"),
        )
    }

/*
 * Builds the JSON body for recording a quote, returned as a string. The top-level object holds the
 * quote's identity fields and the editing user. Nested objects hold the client, technical,
 * financial, option and imputation groups, followed by the quote lines array and three label
 * lists. The function only reads the given Devis and its arguments, so it shares no state and
 * calls need no particular order.
 */

    /**
     * Corps JSON de l'enregistrement d'un devis.
     *
     * L'IDDevis est le numero du devis converti en entier (0 s'il n'est pas
     * numerique).
     */
    fun corpsEnregistrementDevis(
        d: Devis,
        utilisateur: String,
        journal: String?,
        indices: String? = null
    ): String = buildJsonObject {
        // Groupes : identite du devis > client > techniques >
        // financier > options > imputation > remarque > lignes > sections.
        put("IDDevis", d.numero.toLongOrNull() ?: 0L)
        put("Indice", d.indice)
        // Only digit characters of the date are kept, so a value such as "1-2-3" is sent as "123".
        put("DateDevis", d.date.filter { it.isDigit() })
        put("Dossiernumero", d.numeroDossier)
        put("num_OT", d.numeroOt)
        put("vrefcontrat", d.vRef)
        put("numcontrat", d.numeroContrat)
        put("num_di", d.numeroDi)
        put("num_reinjection", d.numeroReinjection)
        put("IDINFODOSSIER_TELRANEX", d.idDossierTelranex)
        // ModifiePar comes from the utilisateur argument rather than from the Devis, so the same
        // quote can be recorded under different users.
        put("ModifiePar", utilisateur)
        put("client", buildJsonObject {
            put("IDcompte_client", d.idCompteClient)
            put("societe_devis_colmatage", d.societe)
            put("IDsite_client", d.idSiteClient)
            put("site_devis_colma", d.site)
            put("civilite_devis_colma", d.civilite)
            put("Demandeur", d.demandeur)
            put("email_demandeur", d.email)
        })
        put("details_techniques", buildJsonObject {
            put("Appareil", d.appareil)
            put("Unite", d.unite)
            corpsEnregistrementDevisNombre(this, this@TelranexApi, "Pression", d.pression)
            corpsEnregistrementDevisNombre(this, this@TelranexApi, "Temperature", d.temperature)
            put("Delais", d.delais)
            put("delais_type", d.delaisType)
        })
        put("financier", buildJsonObject {
            // Only the two totals and each line total pass through arrondi2, while the percentage
            // and the supply and labour totals go through nombre.
            put("TotalHT", arrondi2(d.totalHt))
            corpsEnregistrementDevisNombre(this, this@TelranexApi, "pourcentage_remise", d.remiseGlobale)
            put("totalhtremise", arrondi2(d.totalRemise))
            corpsEnregistrementDevisNombre(this, this@TelranexApi, "total_fo", d.totalFo)
            corpsEnregistrementDevisNombre(this, this@TelranexApi, "total_mo", d.totalMo)
            put("plus_value", d.plusValue)
            // Le montant n'est transmis que si la plus-value est cochee.
            corpsEnregistrementDevisNombre(this, this@TelranexApi, "montant_plus_value", if (d.plusValue) d.montantPlusValue else null)
        })
        put("options", buildJsonObject {
            put("en_concurrence", d.enConcurrence)
            put("sous_traitance", d.sousTraite)
            put("type_impression", d.typeImpression)
        })
        put("imputation", buildJsonObject { put("IDsite_societe", d.idSiteSociete) })
        put("remarque_interne", d.remarque)
        put("lignes_devis", buildJsonArray {
            // Entries follow the order of d.lignes, and OrdreAffichage comes from the list
            // position, so the third line is sent with 3 whatever its id.
            d.lignes.forEachIndexed { i, l ->
                add(buildJsonObject {
                    put("IDLigneDevis", corpsEnregistrementDevisId(l.id))
                    // Ordre d'affichage numerote a partir de 1.
                    put("OrdreAffichage", i + 1)
                    put("Reference", l.reference)
                    put("LibProd", l.designation)
                    put("code_service", l.codeService)
                    put("mo_fo", l.moFo)
                    corpsEnregistrementDevisNombre(this, this@TelranexApi, "Quantite", l.quantite)
                    corpsEnregistrementDevisNombre(this, this@TelranexApi, "PrixVente", l.prixVente)
                    put("Totaldevisplug", arrondi2(l.totalHt))
                })
            }
        })
        // Leak and part types reuse the IDLigneDevis and LibProd key names of lignes_devis, while
        // client charges use their own pair.
        put("types_fuites", corpsEnregistrementDevisTextes(d.typesFuites, "IDLigneDevis", "LibProd"))
        put("types_pieces", corpsEnregistrementDevisTextes(d.typesPieces, "IDLigneDevis", "LibProd"))
        put("charges_client", corpsEnregistrementDevisTextes(
                d.chargesClient, "IDligne_charge_client", "libellechargeclient"))
        // A null journal or indices leaves the key out entirely rather than sending null, and
        // since indices defaults to null, callers that omit it send no historique_indices.
        if (journal != null) put("journal_sauvegardes", journal)
        if (indices != null) put("historique_indices", indices)
    }.toString()

/*
 * Sends a quote to the server as a JSON PUT and reads back the save outcome, and fetches how many
 * files are in each state. Both methods parse the reply leniently. Unparsable text or a reply that
 * is not an object gives an empty result rather than an exception, and when the top level is an
 * array only its first element is read. Only an explicit "erreur" status becomes an exception.
 */
    suspend fun enregistrerDevis(
        d: Devis,
        utilisateur: String,
        journal: String?,
        indices: String? = null,
    ): ResultatEnregistrementDevis {
        val corps = corpsEnregistrementDevis(d, utilisateur, journal, indices)
        val route = "enregistrer_devis"
        val texte = appel(route) {
            client.put(url(route)) {
                contentType(ContentType.Application.Json)
                setBody(corps)
            }.bodyAsText()
        }
        // Any parse failure becomes null through runCatching, so the check below falls back to an
        // empty result with no quote, an empty message and no id.
        val sommet = runCatching { Json.parseToJsonElement(texte.trim()) }.getOrNull()
        // Le serveur peut renvoyer un objet seul ou un tableau dont seul le premier élément compte.
        val r = ((sommet as? JsonArray)?.firstOrNull() ?: sommet) as? JsonObject
            ?: return ResultatEnregistrementDevis(null, "", null)
        val statut = enregistrerDevisString(r, "statut").lowercase()
        val message = enregistrerDevisString(r, "message")
        // The status is lowercased first, so "ERREUR" or "Erreur" also throw. An empty server
        // message is replaced by a default French text.
        if (statut == "erreur") {
            throw IllegalStateException(
                message.ifEmpty { "Le serveur a refusé l'enregistrement du devis." },
            )
        }
        // A full DevisLu is rebuilt only when the reply has both a lignes_devis array and a
        // non-empty IDDevis. Otherwise it is null, while the message and id are still returned.
        val devisLu = if (r["lignes_devis"] is JsonArray && enregistrerDevisString(r, "IDDevis").isNotEmpty()) {
            DevisLu(
                devis = devisDepuisJson(r),
                journal = journalDepuisJson(r),
                indices = texteJson(r, "historique_indices"),
            )
        } else {
            null
        }
        // For example, "42" gives 42, while "0", "-3" or "abc" give null.
        val idDevis = enregistrerDevisString(r, "IDDevis")
            .toLongOrNull()
            ?.takeIf { it > 0L }
        return ResultatEnregistrementDevis(devisLu, message, idDevis)
    }

    /** Nombre de dossiers dans chaque état. */
    suspend fun compteursEtats(): Map<EtatDossier, Int> {
        val texte = lireTexte("compteur_etat_dossier")
        val sommet = runCatching { Json.parseToJsonElement(texte.trim()) }.getOrNull()
        val o = ((sommet as? JsonArray)?.firstOrNull() ?: sommet) as? JsonObject
            ?: return emptyMap()
        val champs = mapOf(
            EtatDossier.EN_COURS to "nBre_encours",
            EtatDossier.ANNULE to "nDossiereannule",
            EtatDossier.TERMINE to "nBre_termine",
            EtatDossier.VERIF_QUALITE to "nBre_verif_qualite",
            EtatDossier.A_CLASSER to "nBre_aclasser",
            EtatDossier.ATTENTE_CLIENT to "nBre_Attente_retour",
            EtatDossier.BON_POUR_ENVOI to "nBre_bonpourenvoi",
            EtatDossier.REINJECTION_NON_SIGNEE to "nBre_reinjection",
        )
        // A state is left out when its field is missing, null or not an integer after trimming.
        // For example, " 7 " gives 7, but "7.0" is dropped. The map can therefore hold fewer than
        // eight entries, and a missing state means no count, not zero.
        return champs.mapNotNull { (etat, champ) ->
            ((o[champ] as? JsonPrimitive)?.contentOrNull?.trim())?.toIntOrNull()?.let { etat to it }
        }.toMap()
    }

/*
 * Posts trimmed search criteria for sealing files as a JSON body and turns the JSON array reply
 * into DossierResume summaries. A blank reply, or one that is not an array, gives an empty list.
 * Entries without a positive whole-number numDi are dropped, and missing text fields become empty
 * strings.
 */

    /**
     * Liste les dossiers de colmatage filtrés sur les critères fournis. Aucun filtre d'état
     * n'est appliqué : les champs d'état sont seulement recopiés dans chaque résumé.
     */
    suspend fun listeDossiersColmatage(
        numDossier: String = "",
        numAppareil: String = "",
        demandeur: String = "",
        compte: String = "",
        unite: String = "",
        site: String = "",
        numOt: String = "",
    ): List<DossierResume> {
        // Every criterion is always sent, even when unset (as an empty string); for example " 123
        // " is sent as "123".
        val corps = buildJsonObject {
            put("sNum_dossier", numDossier.trim())
            put("sNum_appareil", numAppareil.trim())
            put("sDemandeur", demandeur.trim())
            put("sCompte", compte.trim())
            put("sUnite", unite.trim())
            put("sIte", site.trim())
            put("sNum_ot", numOt.trim())
        }.toString()

        val texte = posterTexte("liste_dossier_colmatage", corps)
        // A blank reply returns early instead of reaching the JSON parser.
        if (texte.isBlank()) return emptyList()

        // Text that is not valid JSON makes parseToJsonElement throw, and the exception reaches
        // the caller.
        val element = Json.parseToJsonElement(texte.trim())
        // An object or primitive reply also gives an empty list; array items that are not objects
        // are skipped just below.
        val tableau = element as? JsonArray ?: return emptyList()

        return tableau.filterIsInstance<JsonObject>().mapNotNull { o ->
            fun s(c: String): String = (o[c] as? JsonPrimitive)?.contentOrNull.orEmpty()

            // longOrNull reads the primitive's content, so both 42 and "42" pass, while 4.2, null
            // or a missing key drop the entry.
            val numDi = (o["numDi"] as? JsonPrimitive)?.longOrNull ?: return@mapNotNull null
            // Zero or negative identifiers drop the entry too.
            if (numDi <= 0) return@mapNotNull null
            // Champs d'état (etat*) et numRx ayant une valeur entière
            val etats = o
                .filterKeys { it.startsWith("etat") || it == "numRx" }
                .mapNotNull { (k, v) -> (v as? JsonPrimitive)?.intOrNull?.let { k to it } }
                .toMap()
            // numeroAppareil is filled from the numAppareil key, and the date text goes through
            // jjmmaaaaVersIso.
            DossierResume(
                id = numDi,
                numDi.toInt(),
                numeroDossier = s("numDossier"),
                client = s("compte"),
                site = s("site"),
                date = jjmmaaaaVersIso(s("dateDossier")),
                numeroAppareil = s("numAppareil"),
                unite = s("unite"),
                demandeur = s("demandeur"),
                etats = etats,
            )
        }
    }


/*
 * Builds the business objects for an intervention file from the text returned for an id-based
 * path, one request per call. demandeInfosColmatage parses the JSON itself. It takes either a bare
 * object or the first element of an array, then maps every field by hand into the nested
 * DemandeInfos groups and wraps them, together with the company and site, in a FicheColmatage.
 * entete and demandeInfos instead pass the text to decoder with a serializer and a fallback value.
 * The class holds no state, so the suspend functions can be called in any order and independently.
 */
/**
 * Entry point for reading an intervention file; every method derives its endpoint path from the
 * same numeric id and keeps nothing between calls.
 */

    /** Colmatage : lecture brute de la fiche + mapping complet en objet métier. */
    suspend fun demandeInfosColmatage(di: Long): FicheColmatage? {
        // The id is appended to the path as is, for example 42 gives
        // "visu_demande_infos_colmatage/42".
        val texte = lireTexte("visu_demande_infos_colmatage/$di")
        // Empty or whitespace-only text returns null before parsing, because parseToJsonElement
        // rejects input that is not JSON.
        if (texte.isBlank()) return null
        // Trimming drops surrounding whitespace and line breaks; there is no try around this call,
        // so text that is still not valid JSON lets the parser's exception reach the caller.
        val racine = Json.parseToJsonElement(texte.trim())
        // La réponse est soit un tableau (on prend le premier objet), soit directement un objet
        val obj = when (racine) {
            is JsonArray -> racine.firstOrNull() as? JsonObject
            is JsonObject -> racine
            else -> null
        }
        // Every non-usable shape ends here as null: an empty array "[]" (firstOrNull), an array
        // whose first element is not an object (as? cast), a scalar root (else branch), or an
        // empty object "{}"; for "[{...},{...}]" only the first object is read and the rest are
        // ignored.
        if (obj == null || obj.isEmpty()) return null
        // Past the null check, obj is smart-cast to a non-null JsonObject, and the short alias
        // keeps the long list of reads below compact.
        val m = obj
        // Each key is read with the reader whose type matches its letter prefix (n int, s string,
        // r double, b boolean, d date). Only a few fields are derived rather than copied.
        // nCivilite equal to 2 gives "Mme", and any other value such as 1 gives "M.". sFluide "-"
        // becomes "", and any other text is kept. The injection flag under presseEtoupe stays null
        // unless bFuite_presse_etoupe is true. MoyenFourni is built from one, two or three
        // booleans depending on which provider keys exist for that resource.
        val infos = DemandeInfos(
            civiliteDemandeur = if (demandeInfosColmatageInt(m, "nCivilite") == 2) "Mme" else "M.",
            demandeur = demandeInfosColmatageString(m, "sDemandeur"),
            date = demandeInfosColmatageDate(m, "dAte_dossier"),
            unite = demandeInfosColmatageString(m, "sUnite"),
            numeroAppareil = demandeInfosColmatageString(m, "sNum_appareil"),
            numeroDossier = demandeInfosColmatageString(m, "sNum_dossier"),
            designationFluide = demandeInfosColmatageString(m, "sFluide").takeIf { it != "-" } ?: "",
            pressionService = demandeInfosColmatageDouble(m, "rPression_service"),
            pressionCalcul = demandeInfosColmatageDouble(m, "rPression_calcul"),
            temperatureService = demandeInfosColmatageDouble(m, "rTemperature_service"),
            temperatureCalcul = demandeInfosColmatageDouble(m, "rTemperature_calcul"),
            cmrOuDangereux = demandeInfosColmatageBoolean(m, "bCmr"),
            fdsTransmiseParClient = demandeInfosColmatageBoolean(m, "bFds_transmise"),
            fluideReferenceQuaneZa = demandeInfosColmatageBoolean(m, "bFluide_ref"),
            assemblageBoulonne = AssemblageBoulonne(
                actif = demandeInfosColmatageBoolean(m, "bFuite_assemblage_boulonne"),
                jeuDeBrides = demandeInfosColmatageBoolean(m, "bJeu_de_brides"),
                chapelle = demandeInfosColmatageBoolean(m, "bChapelle"),
                formeBride = demandeInfosColmatageString(m, "sForme_bride"),
                matiere = demandeInfosColmatageString(m, "sMatiere_bride"),
                diametreBride = demandeInfosColmatageDouble(m, "rDiametre_bride"),
                seriePN = demandeInfosColmatageString(m, "sErie_pn"),
                nombreBoulons = demandeInfosColmatageInt(m, "nBoulons_nombre"),
                diametreBoulons = demandeInfosColmatageDouble(m, "nDiametre_boulons"),
                matiereTiges = demandeInfosColmatageString(m, "sMatiere_tiges"),
                matiereTigesInconnue = demandeInfosColmatageBoolean(m, "bMatiere_boulons_inconnu"),
                resistanceRupture = demandeInfosColmatageString(m, "sResistance_rupture"),
                resistanceRuptureInconnue = demandeInfosColmatageBoolean(m, "bResistance_rupture_inconnu"),
                nombreResserrage = demandeInfosColmatageInt(m, "nOmbre_resserage_boulon"),
                nombreResserrageInconnu = demandeInfosColmatageBoolean(m, "bNombre_resserrage_inconnu"),
            ),
            vanne = Vanne(
                fuiteVanne = demandeInfosColmatageBoolean(m, "bFuite_sur_vanne"),
                condamnation = demandeInfosColmatageBoolean(m, "bCondamnation_vanne"),
                positionOuverte = demandeInfosColmatageBoolean(m, "bPosition_ouverte_ferme"),
                tigesDemontables = demandeInfosColmatageBoolean(m, "bDemontage_tiges"),
                demontagePresto = demandeInfosColmatageBoolean(m, "bDemontage_presto"),
                demontageClient = demandeInfosColmatageBoolean(m, "bDemontage_client"),
                scierTige = demandeInfosColmatageBoolean(m, "bSciage_tige"),
                scierPresto = demandeInfosColmatageBoolean(m, "bSciage_presto"),
                scierClient = demandeInfosColmatageBoolean(m, "bSciage_client"),
                corpsPerce = demandeInfosColmatageBoolean(m, "bCorps_vanne_perce"),
                corpsFissure = demandeInfosColmatageBoolean(m, "bCorps_vanne_fissure"),
            ),
            presseEtoupe = PresseEtoupe(
                actif = demandeInfosColmatageBoolean(m, "bFuite_presse_etoupe"),
                // Renseigné uniquement en cas de fuite au presse-étoupe, sinon null
                injectionRisqueMouvementTige =
                    if (demandeInfosColmatageBoolean(m, "bFuite_presse_etoupe"))
                        demandeInfosColmatageBoolean(m, "bInjection_risque_mouvement") else null,
                tigesCorrodees = demandeInfosColmatageBoolean(m, "bTiges_corrodee"),
                diametreTige = demandeInfosColmatageString(m, "sDiametre_vanne"),
                presseFouloirDeforme = demandeInfosColmatageBoolean(m, "bPresse_fouloir_deforme"),
                matiere = demandeInfosColmatageString(m, "sMatiere_vanne"),
            ),
            canalisation = demandeInfosColmatageBoolean(m, "bFuite_sur_canalisation"),
            autreAccessoire = demandeInfosColmatageBoolean(m, "bFuite_autre_accessoire"),
            canalisationAccessoire = CanalisationAccessoire(
                type = demandeInfosColmatageString(m, "sType_canalisation"),
                matiere = demandeInfosColmatageString(m, "sMatiere_canalisation"),
                fissureLongitudinale = demandeInfosColmatageBoolean(m, "bFissure_longitudinale"),
                fissureCirculaire = demandeInfosColmatageBoolean(m, "bFissure_circulaire"),
                longueurFissureMm = demandeInfosColmatageDouble(m, "rFissure_longueur"),
                trouDansSoudure = demandeInfosColmatageBoolean(m, "bTrou_dans_soudure"),
                trouParCorrosion = demandeInfosColmatageBoolean(m, "bTrou_par_corosion"),
                trouParErosion = demandeInfosColmatageBoolean(m, "bTrou_par_erosion"),
                releveEpaisseurMm = demandeInfosColmatageDouble(m, "rEleve_epaisseur"),
            ),
            autreTypeFuite = demandeInfosColmatageString(m, "sAutre_type_fuite"),
            conditionsSite = ConditionsSite(
                vibration = demandeInfosColmatageBoolean(m, "bVibration"),
                instrumentation = demandeInfosColmatageBoolean(m, "bInstrumentation"),
                matageAutorise = demandeInfosColmatageBoolean(m, "bMatage_autorise"),
                zoneControlee = demandeInfosColmatageBoolean(m, "bZone_controle"),
                zoneAtex = demandeInfosColmatageBoolean(m, "bZone_atex"),
                presenceAmiante = demandeInfosColmatageBoolean(m, "bPresence_amiante"),
                classementGroupeQualite = demandeInfosColmatageString(m, "sClassement_groupe_qualite"),
                documentFourni = demandeInfosColmatageString(m, "sDocument_fourni"),
            ),
            moyens = MoyensIntervention(
                echafaudage = MoyenFourni(demandeInfosColmatageBoolean(m, "bEchaffaudage"), demandeInfosColmatageBoolean(m, "bEchaffaudage_client")),
                combinaisonSpecifique = MoyenFourni(demandeInfosColmatageBoolean(m, "bCombinaison_specifique"), demandeInfosColmatageBoolean(m, "bCombinaison_specifique_client")),
                masqueRespitaoire = MoyenFourni(demandeInfosColmatageBoolean(m, "bMaque_respiratoire")),
                assistanceSecurite = MoyenFourni(demandeInfosColmatageBoolean(m, "bAssistance_secu"), demandeInfosColmatageBoolean(m, "bAssistance_secu_client")),
                scaphandre = MoyenFourni(demandeInfosColmatageBoolean(m, "bScaphandre_ventile"), demandeInfosColmatageBoolean(m, "bScaphandre_ventile_client"), demandeInfosColmatageBoolean(m, "bScaphandre_ventile_quaneza")),
                outillageSpecifique = MoyenFourni(demandeInfosColmatageBoolean(m, "bOutillage_adf"), demandeInfosColmatageBoolean(m, "bOutillage_adf_client"), demandeInfosColmatageBoolean(m, "bOutillage_adf_quaneza")),
                autre = MoyenFourni(demandeInfosColmatageBoolean(m, "bAutre"), demandeInfosColmatageBoolean(m, "bAutre_client"), demandeInfosColmatageBoolean(m, "bAutre_quaneza")),
                autreDescription = demandeInfosColmatageString(m, "sAutre_descrpition"),
            ),
            observations = demandeInfosColmatageString(m, "sObservations"),
            intervention = InterventionPrevue(
                faisabilite = demandeInfosColmatageInt(m, "nFaisabilite_inter"),
                collier = demandeInfosColmatageBoolean(m, "bInter_collier"),
                boiteUsine = demandeInfosColmatageBoolean(m, "bInter_boite_usine"),
                boitePremoulee = demandeInfosColmatageBoolean(m, "bInter_boite_premoule"),
                pe = demandeInfosColmatageBoolean(m, "bInter_pe"),
                reinjection = demandeInfosColmatageBoolean(m, "bInter_reinjection"),
                changementTiges = demandeInfosColmatageBoolean(m, "bInter_changement_tiges"),
                poseBagues = demandeInfosColmatageBoolean(m, "bInter_pose_bagues"),
                speciale = demandeInfosColmatageBoolean(m, "bInter_speciale"),
                preventif = demandeInfosColmatageBoolean(m, "bInter_preventif"),
                marcheArret = demandeInfosColmatageBoolean(m, "bInter_marche_arret"),
                soumiseAm2017 = demandeInfosColmatageBoolean(m, "bInter_soumise_am_2017"),
            ),
            commande = CommandeClient(
                numeroAvis = demandeInfosColmatageString(m, "sNum_avis"),
                numeroOt = demandeInfosColmatageString(m, "sNum_ot"),
                numeroOrdre = demandeInfosColmatageString(m, "sNum_ordre"),
                numeroCommande = demandeInfosColmatageString(m, "sN_cde"),
                refInterneClient = demandeInfosColmatageString(m, "sRef_interne_client"),
            ),
            validation = Validation(
                technicienNom = demandeInfosColmatageString(m, "sTechnicien_nom"),
                technicienDate = demandeInfosColmatageDate(m, "dTechnicien_date"),
                clientNom = demandeInfosColmatageString(m, "sClient_nom"),
                clientMail = demandeInfosColmatageString(m, "sClient_mail"),
                clientDate = demandeInfosColmatageDate(m, "dClient_date"),
            ),
            archive = demandeInfosColmatageBoolean(m, "bDossier_arcive"),
            etatDossier = demandeInfosColmatageInt(m, "nEtat_dossier")
        )
        // Company and site come from the same object but sit outside DemandeInfos, so they are
        // attached here at the top level of the result.
        return FicheColmatage(
            client = demandeInfosColmatageString(m, "sSociete"),
            site = demandeInfosColmatageString(m, "sSite"),
            demandeInfos = infos
        )
    }

    /**
     * The nullable serializer together with the null fallback means the result is either a decoded
     * header or null; the path follows the same pattern, for example 42 gives
     * "fiche_dossier_intervention/42".
     */
    suspend fun entete(di: Long): DossierEntete? =
        decoder(lireTexte("fiche_dossier_intervention/$di"), DossierEntete.serializer().nullable, null)

    /**
     * Unlike entete, the return type is non-null, and a default-constructed DemandeInfos is passed
     * as the third argument in place of null; the plain serializer is used here, not the hand
     * mapping of demandeInfosColmatage.
     */
    suspend fun demandeInfos(di: Long): DemandeInfos =
        decoder(lireTexte("demande_infos_di/$di"), DemandeInfos.serializer(), DemandeInfos())


/*
 * Sends demand details and intervention reports to the server, and reads reports back in two
 * steps. Writes wrap the payload with its demand number in an AvecDi envelope, encode it with the
 * injected json and post it as text. Reads parse the raw text with the default Json parser. bilans
 * returns summary entries for one demand. bilanColmatage takes one of those summaries, fetches the
 * detail by its idBilan, and fills the remaining fields onto a copy. So a detailed report always
 * starts from a summary.
 */
// This file shows part of the class TelranexApi. This part records demands and interventions,
// and reads and rebuilds the intervention reports and their colmatage details.
//
// Members used here, declared in other parts of the class:
//   private suspend fun lireTexte(route: String): String
//   private suspend fun posterTexte(route: String, corps: String): String
//   private fun bilansString(o: JsonObject, c: String): String
//   private fun bilanColmatageTexte(o: JsonObject, c: String): String
//   private fun bilanColmatageBooleen(o: JsonObject, c: String): Boolean
//   private fun bilanColmatageReel(o: JsonObject, c: String): Double?
//   private fun bilanColmatageEntier(o: JsonObject, c: String): Int?
//   private fun bilanColmatageSignature(o: JsonObject, nom: String, date: String, image: String): Signature

    // ── Demandes d'intervention ───────────────────────────────────────────────

    /** Enregistre les informations d'une demande existante. */
    suspend fun enregistrerDemandeInfos(di: Long, valeur: DemandeInfos) {
        // The demand number travels beside the payload inside the AvecDi envelope, not as part of
        // the route, so the server gets both in one body.
        val corps = json.encodeToString(AvecDi.serializer(DemandeInfos.serializer()), AvecDi(di, valeur))
        // The server's text reply is ignored here; any failure surfaces only as an exception from
        // posterTexte.
        posterTexte("enregistrer_demande_infos", corps)
    }

    // ── Bilans d’intervention (colmatage) ─────────────────────────────────────

    /** Bilans d’une demande. Le flux ne donne que la puce (numéro de réinjection, date, demandeur) :
     *  le détail se lit à la demande via [bilanColmatage]. Liste vide si aucun bilan. */
    suspend fun bilans(di: Long): List<BilanIntervention> {
        // Surrounding whitespace is trimmed first so that a reply made only of spaces or newlines
        // counts as blank on the next line.
        val brut = lireTexte("liste_bilan_colmatage/$di").trim()
        // An empty reply means the demand has no reports, so an empty list is returned rather than
        // a parse being attempted.
        if (brut.isBlank()) return emptyList()
        // Parsing uses the default Json instance rather than the injected one; text that is not
        // valid JSON makes parseToJsonElement throw.
        val racine = Json.parseToJsonElement(brut)
        // Only an array root is accepted; an object or primitive root gives an empty list, and
        // array items that are not objects are dropped.
        val objets = when (racine) {
            is JsonArray -> racine.filterIsInstance<JsonObject>()
            else -> emptyList()
        }
        // Numeric fields fall back to zero when absent or not numeric, so "12a" gives idBilan 0L.
        // The date is kept only if it has exactly ten characters and does not start with "0000";
        // otherwise it becomes an empty string.
        return objets.map { o ->
            BilanIntervention(
                idBilan = bilansString(o, "id_bilan").toLongOrNull() ?: 0L,
                // « num_rx » = numéro de réinjection.
                numeroReinjection = bilansString(o, "num_rx").toIntOrNull() ?: 0,
                // Une date en « 0000-00-00 » n’est pas exploitable : laissée vide
                // plutôt que propagée comme vraie date.
                date = bilansString(o, "date_bilan").takeIf { it.length == 10 && !it.startsWith("0000") } ?: "",
                demandeur = bilansString(o, "demandeur"),
                detailCharge = false,
            )
        }
    }

    /** Détail du bilan de colmatage (`visu_bilan_colmatage/{id_bilan}`), complété sur la puce de [bilans]. */
    suspend fun bilanColmatage(resume: BilanIntervention): BilanIntervention {
        // The route uses the summary's idBilan, so a summary built with the zero fallback queries
        // report 0.
        val brut = lireTexte("visu_bilan_colmatage/${resume.idBilan}").trim()
        // A blank reply returns the summary unchanged, leaving detailCharge as it was on the
        // summary.
        if (brut.isBlank()) return resume
        val racine = Json.parseToJsonElement(brut)
        // An array reply uses only its first element, and only if that element is an object. Any
        // other shape falls through to returning the summary.
        val o = when (racine) {
            is JsonArray -> racine.firstOrNull() as? JsonObject
            is JsonObject -> racine
            else -> null
        } ?: return resume
        // An object with no keys is treated like a missing report and also returns the summary
        // untouched.
        if (o.isEmpty()) return resume

        // Builds a list of four strings in fixed order from sRef_pates_1 to sRef_pates_4, so index
        // 0 always holds the first reference field.
        val refEnChamps = (1..4).map { bilanColmatageTexte(o, "sRef_pates_$it") }
        // The client signature is held in a local because it feeds both signatureClient and
        // signe. signe is true only when the signature's image string is
        // non-empty.
        val signClient = bilanColmatageSignature(o, "sClient", "dAte_signature_client", "signature_client")
        // L’id, la date et le demandeur restent ceux de la puce.
        return resume.copy(
            numeroReinjection = bilanColmatageEntier(o, "nUm_rx") ?: resume.numeroReinjection,
            procedures = bilanColmatageTexte(o, "sProcedure_utilise"),
            tigesChangees = bilanColmatageBooleen(o, "bTiges_changes"),
            quantiteTiges = bilanColmatageEntier(o, "nQuantite_tiges"),
            diametreTiges = bilanColmatageReel(o, "nDiametre_tiges"),
            qualiteAcier = bilanColmatageTexte(o, "sQualite_acier"),
            coupleNm = bilanColmatageReel(o, "sCouple_serrage"),
            referencesPate = refEnChamps,
            quantiteBatons = bilanColmatageEntier(o, "nQuantite_baton_injecte"),
            numeroLot = bilanColmatageTexte(o, "sNum_lot").takeIf { it != "0" } ?: "",
            perteChargePremierBatonBar = bilanColmatageReel(o, "nPerte_charges"),
            pressionServiceBar = bilanColmatageReel(o, "nPression_service"),
            pressionHuileMaxBar = bilanColmatageReel(o, "nPression_max_mano"),
            volumePateConforme = bilanColmatageBooleen(o, "bVolume_pates_correct"),
            commentaireVolumePate = bilanColmatageTexte(o, "sI_volume_incoorect_motif"),
            renforts = Renforts(
                collierRetenue = bilanColmatageEntier(o, "nCollier_de_retenue") ?: 0,
                crapots = bilanColmatageEntier(o, "nCrapot") ?: 0,
                systemeMaintien = bilanColmatageEntier(o, "nSysteme_maintien_ecrasement") ?: 0,
                jeuCrapots = bilanColmatageEntier(o, "nJeu_de_craport") ?: 0,
                barreaux = bilanColmatageEntier(o, "nBarreau") ?: 0,
                demiCollier = bilanColmatageEntier(o, "nDemi_collier") ?: 0,
                support = bilanColmatageEntier(o, "nSupport") ?: 0,
                etrier = bilanColmatageEntier(o, "nEtrier") ?: 0,
                autre = bilanColmatageTexte(o, "sAutres"),
                autreNombre = bilanColmatageEntier(o, "nBre_autres") ?: 0,
            ),
            pvDesignationTravaux = bilanColmatageTexte(o, "sProce_verbal"),
            aleas = bilanColmatageBooleen(o, "bAleas_rencontre"),
            descriptionAleas = bilanColmatageTexte(o, "sI_oui_lesquels"),
            reception = when {
                // Refusal is checked first, so when both reception flags are set the result is
                // REFUSEE. With neither flag set it is SANS_RESERVE.
                bilanColmatageBooleen(o, "bReception_refuse") -> ReceptionTravaux.REFUSEE
                // Checked only when refusal is false.
                bilanColmatageBooleen(o, "bReception_avec_reserve") -> ReceptionTravaux.AVEC_RESERVES
                else -> ReceptionTravaux.SANS_RESERVE
            },
            natureReserves = bilanColmatageTexte(o, "sNature_des_reserve"),
            recommandations = bilanColmatageTexte(o, "sDef_recommandations"),
            delaisMiseEnOeuvre = bilanColmatageTexte(o, "sDelais_mise_en_oeuvre"),
            reinjectionPossible = bilanColmatageBooleen(o, "bReinjection_possible"),
            dureeVieDispositif = bilanColmatageBooleen(o, "bDuree_vie_dispositif"),
            dureeVieDispositifDetails = bilanColmatageTexte(o, "sDuree_vie_dispositif_details"),
            garantieEtancheite = bilanColmatageBooleen(o, "bGarantie_etancheite"),
            garantieEtancheiteDuree = bilanColmatageTexte(o, "sGarantie_etancheite_duree"),
            documentsTransmis = DocumentsTransmis(
                demandeInfos = bilanColmatageBooleen(o, "bDocument_transmis_di"),
                noteDeCalcul = bilanColmatageBooleen(o, "bDocument_transmis_ndc"),
                procedure = bilanColmatageBooleen(o, "bDocument_transmis_procedure"),
                bilan = bilanColmatageBooleen(o, "bDocument_transmis_bilan"),
                fds = bilanColmatageBooleen(o, "bDocument_transmis_fds"),
                ccpu = bilanColmatageBooleen(o, "bDocument_transmis_ccpu"),
                qmosQs = bilanColmatageBooleen(o, "bDocument_transmis_qmos_qs"),
                autres = bilanColmatageBooleen(o, "bDocument_transmis_autres"),
                autresListe = bilanColmatageTexte(o, "sliste_Document_transmis_autres"),
            ),
            observations = bilanColmatageTexte(o, "sObservations"),
            signatureExecutant = bilanColmatageSignature(o, "sExecutant", "dAte_signature_excutant", "signature_executant"),
            signatureChefDeTravaux = bilanColmatageSignature(o, "sCdt", "dAte_signature_cdt", "signature_cdt"),
            signatureClient = signClient,
            signe = signClient.imagePngBase64.isNotEmpty(),
            detailCharge = true,
        )
    }

    /** Enregistre un bilan d’intervention. */
    suspend fun enregistrerBilan(di: Long, bilan: BilanIntervention) {
        // Uses the same AvecDi envelope as enregistrerDemandeInfos, with the whole report,
        // including its signatures, serialized as the value.
        val corps = json.encodeToString(AvecDi.serializer(BilanIntervention.serializer()), AvecDi(di, bilan))
        // As with demand details, the reply text is discarded.
        posterTexte("enregistrer_bilan_intervention", corps)
    }


/*
 * Fetches intervention data over HTTP with a Ktor client and turns the JSON replies into decoded
 * bytes or photo tables. photoHd reads one photo's base64 field and decodes it. prisesDeCotes
 * parses a list of photo rows, sorts them by ID and places each miniature into one of three tables
 * copied from an empty PrisesDeCotes. Blank or unexpected JSON yields null or empty tables rather
 * than an error.
 */

    suspend fun supprimerBilan(di: Long, numeroReinjection: Int) {
        lireTexte("suppression_bilan_intervention/$di/$numeroReinjection")
    }

    /** Fichier d'une photo de dossier, en haute définition. */
    suspend fun photoHd(di: Long, idPhoto: Long): ByteArray? {
        val route = "affiche_photo_hd/$di/$idPhoto"
        val texte = appel(route) {
            // HD bodies get a two-minute request timeout.
            client.get(url(route)) { timeout { requestTimeoutMillis = 120_000 } }.bodyAsText()
        }
        if (texte.isBlank()) return null
        val racine = Json.parseToJsonElement(texte.trim())
        // The reply may be a single object or an array whose first element is the object; any
        // other shape gives null.
        val obj: JsonObject? = when (racine) {
            is JsonArray -> racine.firstOrNull() as? JsonObject
            is JsonObject -> racine
            else -> null
        }
        // Whitespace such as line breaks is stripped from the base64 before decoding, and a
        // missing or null field becomes empty, so the method returns null.
        val base64 = (obj?.get("photo") as? JsonPrimitive)?.contentOrNull
            ?.filterNot { it.isWhitespace() }.orEmpty()
        if (base64.isEmpty()) return null
        return Base64.decode(base64)
    }

    /**
     * Photos du dossier (`photos_dossier/{di}`) rangées dans leur tableau : croquis chantier
     * (famille `chantier…`), photos post-intervention (`post…`) ou de réception (autres familles).
     * La position dans la liste est portée par l'ID, décalé du début de la plage de la famille ;
     * si cette case est prise ou hors du tableau, la photo va dans la première case libre.
     */
    suspend fun prisesDeCotes(di: Long): PrisesDeCotes {
        val texte = lireTexte("photos_dossier/$di")
        if (texte.isBlank()) return PrisesDeCotes()
        val ligne = Json.parseToJsonElement(texte.trim()) as? JsonArray ?: return PrisesDeCotes()
        val lignes = ligne.filterIsInstance<JsonObject>()

        // The tables start as copies of the default ones, so they keep its sizes and its null
        // slots.
        val vide = PrisesDeCotes()
        val chantier = vide.croquis.toMutableList()
        val post = vide.photosPostIntervention.toMutableList()
        val reception = vide.photosReception.toMutableList()

        // Trié par ID.
        for ((id, famille, miniature) in
            lignes.mapNotNull { row ->
                fun champDe(c: String): String = (row[c] as? JsonPrimitive)?.contentOrNull.orEmpty()
                // Rows with a non-numeric ID or an empty miniature are dropped.
                val idPhoto = champDe("id_photo").toLongOrNull() ?: return@mapNotNull null
                val image = champDe("miniature_photo").filterNot { it.isWhitespace() }
                if (image.isEmpty()) null
                else Triple(idPhoto, champDe("famille_photo").lowercase(), image)
            }.sortedBy { it.first }) {
            // The family is matched by prefix after lowercasing, and base is the ID that maps to
            // slot 0.
            val (cibles, base) = when {
                famille.startsWith("chantier") -> chantier to 1
                famille.startsWith("post") -> post to 10
                else -> reception to 14
            }
            // For example, a post photo with ID 12 gets position 2.
            val position = (id - base).toInt()
            val case =
                if (position in cibles.indices && cibles[position] == null) position
                else cibles.indexOfFirst { it == null }.takeIf { it >= 0 } ?: continue
            // Only the miniature is stored, with an empty second field.
            cibles[case] = Fichier(id, "", miniatureBase64 = miniature)
        }

        return PrisesDeCotes(chantier, post, reception)
    }

/*
 * Turns the server's text replies for one dossier into model objects, and sends deletion routes
 * for that dossier. Both readers follow one path: fetch the route's text with lireTexte, trim it,
 * return an empty model when it is blank, parse it as JSON, take either the first object of an
 * array or the object itself, then map its fields. The deletion methods put the dossier and item
 * in the path and ignore the reply. No state is kept between calls.
 */

    /** Bureau d'étude d'un dossier : documents renseignés par les champs d'image de element_be. */
    suspend fun bureauEtudes(di: Long): BureauEtudes {
        val texte = lireTexte("element_be/$di").trim()
        // A blank reply means no data and yields a default BureauEtudes rather than a parse error.
        // Non-blank text that is not valid JSON still makes parseToJsonElement throw.
        if (texte.isBlank()) return BureauEtudes()
        val element = Json.parseToJsonElement(texte)
        // An empty array, a scalar, or an array whose first item is not an object all fall back to
        // the default BureauEtudes.
        val ligne = when (element) {
            is JsonArray -> element.firstOrNull() as? JsonObject
            is JsonObject -> element
            else -> null
        } ?: return BureauEtudes()
    
        // Type de document BE -> champ JSON de son image.
        val champs = mapOf(
            TypeDocumentBE.DEVIS_INITIAL to "img_devis",
            TypeDocumentBE.FEUILLE_SAISIE to "img_fs",
            TypeDocumentBE.NDC_R0 to "img_ndc",
            TypeDocumentBE.DEBIT_MATIERE to "img_debit_mat",
            TypeDocumentBE.PLAN_FAB to "img_plan_fab",
            TypeDocumentBE.CDE_INITIALE_R0 to "img_cde_r0",
            TypeDocumentBE.MODE_OPERATOIRE to "img_mode_op",
            TypeDocumentBE.POINTAGE_JUSTIF_CLIENT to "img_justif",
            TypeDocumentBE.PV_RESSUAGE to "img_pv_ressuage"
        )
        // Builds one DocumentBE per enum entry, in enum order. A type with no mapped field, a
        // missing or non-primitive field, or JSON null gives an empty miniatureBase64. Whitespace anywhere in
        // the value is removed, so " 12 3 " becomes "123".
        val documents = TypeDocumentBE.entries.map { type ->
            val id = champs[type]?.let { champ ->
                (ligne[champ] as? JsonPrimitive)?.contentOrNull?.filterNot(Char::isWhitespace)
            }.orEmpty()
            DocumentBE(type = type, miniatureBase64 = id)
        }
        return BureauEtudes(documents = documents)
    }

    /** Supprime un document du bureau d'étude sur le serveur. */
    suspend fun supprimerDocumentBE(di: Long, type: TypeDocumentBE) {
        // The type's enum name is used as the last path segment, and the reply text is discarded.
        lireTexte("suppression_document_be/$di/${type.name}")
    }

    /**
     * Livrets du dossier : détail (ccpu = {nuances, ccpu}) + lignes tiges-écrous et toles.
     * Le serveur renvoie du texte (parsé en JSON) ou une chaîne vide (→ Ccpu "pas de données").
     */
    suspend fun ccpu(di: Long): Ccpu {
        val texte = lireTexte("affiche_ccpu_dossier/$di").trim()
        if (texte.isBlank()) return Ccpu()
        val element = Json.parseToJsonElement(texte)
        val ligne = when (element) {
            is JsonArray -> element.firstOrNull() as? JsonObject
            is JsonObject -> element
            else -> null
        } ?: return Ccpu()

        val nuances = ligne["nuances"] as? JsonObject
        val ccpu = ligne["ccpu"] as? JsonObject
        // If id_dossier_ccpu does not parse as a Long, the id falls back to 0L.
        val idDossierCcpu = ccpuTexte(ligne, "id_dossier_ccpu").toLongOrNull() ?: 0L
        val nuancesToles = nuances?.let { ccpuTexte(it, "toles") }.orEmpty()
        val nuancesTiges = nuances?.let { ccpuTexte(it, "tiges_ecrous") }.orEmpty()

        // Chaque ligne est numérotée par son champ `ordre` (à défaut, par son rang dans la liste)
        // et les lignes sont triées sur ce numéro.
        val tiges = ccpu?.let { ccpuListe(it, "tiges_ecrous") }.orEmpty().mapIndexed { i, o ->
            TigeEcrou(
                id = ccpuTexte(o, "ordre").toLongOrNull() ?: (i + 1L),
                repere = ccpuTexte(o, "repere"),
                numeroCoulee = ccpuTexte(o, "num_coulee"),
                numeroCommande = ccpuTexte(o, "num_commande")
            )
        }.sortedBy { it.id }

        // Numbering works as for tiges: an ordre of "7" gives id 7, and a missing ordre at index 2
        // gives 3. sortedBy is stable, so lines with equal ids keep their input order.
        val toles = ccpu?.let { ccpuListe(it, "toles") }.orEmpty().mapIndexed { i, o ->
            Tole(
                id = ccpuTexte(o, "ordre").toLongOrNull() ?: (i + 1L),
                repere = ccpuTexte(o, "repere"),
                numeroCoulee = ccpuTexte(o, "num_coulee"),
                numeroOrdre = ccpuTexte(o, "num_ordre"),
                numeroCommande = ccpuTexte(o, "num_commande"),
                nuance = ccpuTexte(o, "nuance")
            )
        }.sortedBy { it.id }

        return Ccpu(idDossier = idDossierCcpu, nuanceToles = nuancesToles, nuanceTigesEcrous = nuancesTiges, tigesEcrous = tiges, toles = toles)
    }

    /** Supprime une ligne tige-écrou (route spécifique). */
    suspend fun supprimerTigeEcrou(di: Long, ligneId: Long) {
        // Each line kind has its own deletion route, and nothing is returned from it.
        lireTexte("suppression_ccpu_tige_ecrou/$di/$ligneId")
    }

    /** Supprime une ligne tôle (route spécifique). */
    suspend fun supprimerTole(di: Long, ligneId: Long) {
        lireTexte("suppression_ccpu_tole/$di/$ligneId")
    }


/*
 * Loads the attachements of a dossier and their PDFs over HTTP through the injected client, with
 * no state kept between calls. attachements parses a JSON text reply that is either a bare array
 * or an object holding an "attachements" array, builds one Attachement per usable row, and sorts
 * them. attachementPdf downloads raw bytes and keeps them only when they carry the PDF signature.
 * HTTP error replies become exceptions that name the route.
 */

    /** Liste des attachements de colmatage d'un dossier, triés. */
    suspend fun attachements(di: Long): Attachements {
        fun JsonObject.p(c: String): JsonPrimitive? = this[c] as? JsonPrimitive
        // A key that is missing, not a primitive or JSON null gives false; a JSON boolean is used
        // as is, and otherwise only the text "1" gives true.
        fun JsonObject.b(c: String): Boolean = attachementsBooleen(this, c)

        val texte = lireTexte("affiche_attachement_colmatage/$di")
        // An empty or whitespace-only reply returns an empty result before parsing. Any other text
        // that is not valid JSON makes parseToJsonElement throw.
        if (texte.isBlank()) return Attachements()
        val racine = Json.parseToJsonElement(texte.trim())
        // The display flag is read only from an object root, so a bare-array reply always gets
        // false.
        val objet = racine as? JsonObject
        // La réponse est soit directement un tableau, soit un objet contenant « attachements »
        val tableau = when (racine) {
            is JsonArray -> racine
            is JsonObject -> racine["attachements"] as? JsonArray
            else -> null
        }
        // Array items that are not objects are dropped, and a reply with no array yields an empty
        // list.
        val lignes = tableau?.filterIsInstance<JsonObject>() ?: emptyList()
        // Sorting is by numeroReinjection, then by id: (0,7), (1,1) and (0,3) end up as (0,3),
        // (0,7), (1,1).
        val liste = lignes.mapNotNull { l ->
            val id = l.p("id_attachement")?.longOrNull ?: return@mapNotNull null
            Attachement(
                id,
                l.p("id_devis")?.longOrNull ?: 0L,
                l.p("total_ht")?.doubleOrNull ?: 0.0,
                l.p("reinjection_numero_dossier")?.intOrNull ?: 0,
                l.b("ca_injecte"),
                l.b("est_offert"),
                l.b("est_fictif"),
                l.b("envoi_compta"),
                l.b("est_ponticelli")
            )
        }.sortedWith(compareBy<Attachement> { it.numeroReinjection }.thenBy { it.id })
        val afficherEnvoiPonti = objet?.b("afficher_envoi_ponti") ?: false
        return Attachements(liste, afficherEnvoiPonti)
    }

    /** PDF d'un attachement, ou null si le contenu reçu n'est pas un PDF. */
    suspend fun attachementPdf(di: Long, idAttachement: Long, numeroReinjection: Int): ByteArray? {
        val route = "affiche_pdf_attachement_colmatage/$di/$idAttachement/$numeroReinjection"
        try {
            val octets = client.get(url(route)) {
                // The 60-second limit applies to this request only.
                timeout { requestTimeoutMillis = 60_000 }
            }.readRawBytes()
            // Signature « %PDF » en tête de fichier
            val estPdf = octets.size > 4 &&
                octets[0] == '%'.code.toByte() &&
                octets[1] == 'P'.code.toByte() &&
                octets[2] == 'D'.code.toByte() &&
                octets[3] == 'F'.code.toByte()
            // A body that is not a PDF, such as an HTML page, returns null instead of throwing.
            return octets.takeIf { estPdf }
        } catch (e: ResponseException) {
            // Only ResponseException is caught here, so timeouts and other failures propagate
            // unchanged.
            if (e.response.status == HttpStatusCode.NotFound) {
                throw WebserviceAbsent("affiche_pdf_attachement_colmatage")
            }
            // Any non-404 error status is rethrown with its numeric code, and the original
            // exception is kept as the cause.
            throw IllegalStateException(
                "Erreur serveur (${e.response.status.value}) sur « affiche_pdf_attachement_colmatage »",
                e
            )
        }
    }

/*
 * Asks the server to apply a flat-rate transformation to one attachment and turns its JSON reply
 * into a ReponseTransformationForfait case: success, choice required, no change or error. The
 * route carries the three ids, and each entry of choix is sent as a query parameter, so the
 * parametre and an option value from a ChoixRequis can be passed back in a later call.
 */

    suspend fun transformationForfait(
        di: Long,
        idAttachement: Long,
        numeroReinjection: Int,
        choix: Map<String, Int> = emptyMap()
    ): ReponseTransformationForfait {
        val route = "transformation_att_forfait/$di/$idAttachement/$numeroReinjection"
        val brut = appel(route) {
            // An empty choix map sends the GET with no query parameters.
            client.get(url(route)) { choix.forEach { (k, v) -> parameter(k, v) } }.bodyAsText()
        }
        // A body that is not valid JSON gives null instead of throwing, so it ends in the Erreur
        // below.
        val json = runCatching { Json.parseToJsonElement(brut.trim()) }.getOrNull()
        // A reply wrapped in an array is unwrapped to its first element; an empty array falls back
        // to the array itself, which is not a JsonObject and so gives Erreur.
        val objet = ((json as? JsonArray)?.firstOrNull() ?: json) as? JsonObject
            ?: return ReponseTransformationForfait.Erreur("Réponse illisible du serveur.")
        val message = transformationForfaitTexte(objet, "message")
        // The status is lowercased, so "SUCCES" matches, and both the accented and unaccented
        // spellings count as success.
        when (transformationForfaitTexte(objet, "statut").lowercase()) {
            // Success statuses are handled after the when.
            "succes", "succès" -> {}
            "choix_requis" -> {
                val action = objet["action_requise"] as? JsonObject
                    ?: return ReponseTransformationForfait.Erreur("Choix demandé par le serveur, mais sans « action_requise ».")
                // Options whose valeur is not integer text are dropped;
                // {"valeur":"2","libelle":""} becomes an option of 2 labelled "2".
                val options = (action["options"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>().mapNotNull { o ->
                    val v = transformationForfaitTexte(o, "valeur").toIntOrNull() ?: return@mapNotNull null
                    OptionTransformation(v, transformationForfaitTexte(o, "libelle").ifEmpty { v.toString() })
                }
                val parametre = transformationForfaitTexte(action, "parametre_attendu")
                // Without a parameter name or at least one option, no choice could be sent back,
                // so this is treated as an error.
                if (parametre.isEmpty() || options.isEmpty())
                    return ReponseTransformationForfait.Erreur("Choix demandé par le serveur, mais sans paramètre ni options.")
                return ReponseTransformationForfait.ChoixRequis(
                    message = message,
                    type = transformationForfaitTexte(action, "type"),
                    parametre = parametre,
                    question = transformationForfaitTexte(action, "question").ifEmpty { message },
                    options = options,
                    montantBaseHt = transformationForfaitDecimal(action, "montant_base_ht"),
                    montantPlusValueHt = transformationForfaitDecimal(action, "montant_plus_value_ht"),
                    montantTotalAvecPvHt = transformationForfaitDecimal(action, "montant_total_avec_pv_ht")
                )
            }
            "aucune_modif" -> return ReponseTransformationForfait.AucuneModif(message.ifEmpty { "Aucune modification." })
            else -> return ReponseTransformationForfait.Erreur(
                message.ifEmpty { "La transformation en forfait a échoué." },
                transformationForfaitTexte(objet, "code_erreur")
            )
        }
        // A missing resultat becomes an empty object, so the elvis defaults below give 0 for the
        // id and the amounts.
        val r = objet["resultat"] as? JsonObject ?: JsonObject(emptyMap())
        return ReponseTransformationForfait.Succes(
            message = message.ifEmpty { "Modification effectuée." },
            modeApplique = transformationForfaitTexte(r, "mode_applique"),
            idDevis = transformationForfaitTexte(r, "id_devis").toLongOrNull() ?: 0L,
            montantHt = transformationForfaitDecimal(r, "montant_ht") ?: 0.0,
            designationTravaux = transformationForfaitTexte(r, "designation_travaux"),
            pressionBar = transformationForfaitDecimal(r, "pression_bar") ?: 0.0,
            temperature = transformationForfaitDecimal(r, "temperature") ?: 0.0
        )
    }


/*
 * Reads the sensor's event journal and a single event's detail as text from endpoints keyed by an
 * id, parses the JSON and maps it into model objects. A blank body or an unexpected JSON shape
 * gives an empty list or null. The journal drops entries without a usable date and sorts newest
 * first. The detail moves a time found alone on the description's last line into its own field.
 */
/**
 * Client de l'API Telranex.
 */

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
                val horodatage = journalTexte(o, "date_enregistrement")
                // The first ten characters are the date; an entry whose timestamp is shorter or
                // whose date starts with "0000" is dropped.
                val dateEvenement = horodatage.take(10).takeIf { it.length == 10 && !it.startsWith("0000") }
                    ?: return@mapNotNull null
                // Skips the date and its separator and keeps the next five characters; "00:00" or
                // a shorter value becomes an empty time.
                val heure = horodatage.drop(11).take(5).takeIf { it.length == 5 && it != "00:00" }.orEmpty()
                // An unparsable id becomes 0 and an unparsable alert level becomes 3.
                EvenementJournal(
                    id = journalTexte(o, "id_evenement").toLongOrNull() ?: 0L,
                    date = dateEvenement,
                    heure = heure,
                    motif = journalTexte(o, "motif").replace("\r\n", "\n"),
                    enregistrePar = journalTexte(o, "enregistre_par"),
                    niveau = journalTexte(o, "niveau_alerte").toIntOrNull() ?: 3,
                )
            }
            .sortedWith(
                compareByDescending<EvenementJournal> { it.date }
                    .thenByDescending { it.heure }
                    .thenByDescending { it.id },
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
        val descBrute = detailEvenementTexte(o, "description").trimEnd()
        val lignes = descBrute.lines()
        // Une heure seule sur la dernière ligne de la description est extraite à part.
        val dernier = lignes.lastOrNull()?.trim().orEmpty()
        // Matches a last line such as "9:05" or "14:30:00", which then becomes the time and is
        // removed from the description.
        val heureEnFin = dernier.matches(Regex("""\d{1,2}:\d{2}(:\d{2})?"""))
        // The id falls back to the requested one, and every whitespace character is removed from
        // the attachment's Base64 text.
        return DetailEvenement(
            id = detailEvenementTexte(o, "id_evenement").trim().toLongOrNull() ?: idEvenement,
            date = detailEvenementDate(o, "date_evenement"),
            heure = if (heureEnFin) dernier else "",
            motif = detailEvenementTexte(o, "motif").trim(),
            description = (if (heureEnFin) lignes.dropLast(1) else lignes).joinToString("\n").trim(),
            niveau = detailEvenementTexte(o, "niveau_alerte").trim().toIntOrNull() ?: 3,
            enregistrePar = detailEvenementTexte(o, "enregistre_par").trim(),
            traitePar = detailEvenementTexte(o, "traite_par").trim(),
            traiteLe = detailEvenementDate(o, "traite_le"),
            miniaturePieceJointe = detailEvenementTexte(o, "miniature_piece_jointe").filterNot { it.isWhitespace() },
        )
    }


/*
 * Assembles a dossier's control panel: three lookups run concurrently while the expected balances
 * are read, and the checkpoint rows are fetched only when balances may exist. The remaining
 * helpers read loosely typed JSON. They take the first non-empty field among several keys, search
 * a response for a positive quote number, and read an amount. Missing or malformed values become
 * empty text, zero or null rather than raising errors.
 */

    // --- Panel de contrôle complet d'un dossier ---
    suspend fun controle(di: Long, revision: Int): ControleDossier = coroutineScope {
        // These three calls start at once and are awaited only when the result is built, so a
        // failure in any of them surfaces there and cancels the whole scope.
        val infos = async { pointsControleDemandeInfos(di) }
        val pieces = async { pointsControleAttachement(di, revision) }
        val annexesRev = async { pointsControleAnnexes(di) }
        // Une erreur de lecture des bilans n'empêche pas le contrôle : la liste vaut alors null.
        val bilansAttendus = try {
            bilans(di)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        // Sans aucun bilan, la vérification du colmatage n'est pas demandée.
        val sansBilan = bilansAttendus != null && bilansAttendus.isEmpty()
        val bilanCoche = if (sansBilan)
            emptyList()
        else
            pointsControle("recup_verif_bilan_colmatage/$di/$revision")
        // With revision 2 and balances numbered 1 and 4 this gives 4; with null or no balances it
        // stays at the revision.
        val reinjection = maxOf(revision, bilansAttendus?.maxOfOrNull { it.numeroReinjection } ?: 0)
        ControleDossier(
            revision,
            reinjection,
            infos.await(),
            bilanCoche,
            pieces.await(),
            annexesRev.await(),
            sansBilan,
        )
    }

    internal suspend fun pointsControle(route: String): List<PointControle> {
        val corps = lireTexte(route)
        if (corps.isBlank()) return emptyList()
        val racine = Json.parseToJsonElement(corps.trim())
        // A blank body or a non-array root gives an empty list, and array elements that are not
        // objects are dropped.
        val tableau = racine as? JsonArray ?: return emptyList()
        return tableau.filterIsInstance<JsonObject>()
            .map { objet ->
                // Texte d'un champ de la ligne, vide s'il manque.
                fun str(cle: String): String =
                    (objet[cle] as? JsonPrimitive)?.contentOrNull.orEmpty()

                val valeur = str("nValeur").toIntOrNull() ?: 0
                // Rows without a numeric order sort last, and the stable sort keeps them in server
                // order.
                val ordre = str("ordre").toIntOrNull() ?: Int.MAX_VALUE
                Triple(
                    ordre,
                    str("sDesignation"),
                    when (valeur) {
                        1, 3 -> EtatControle.OK
                        0 -> EtatControle.MANQUANT
                        else -> EtatControle.NON_REQUIS
                    },
                )
            }
            .sortedBy { it.first }
            .map { (_, libelle, etat) -> PointControle(libelle, etat) }
    }


/*
 * Reads fields out of kotlinx.serialization JSON objects and builds request bodies, turning
 * loosely typed server values into plain Kotlin values. The readers never throw: a missing key, a
 * key holding an object or array, or JSON null comes back as an empty string, 0, false or null,
 * depending on the helper. Booleans accept a JSON boolean or the string "1", and decimals accept a
 * comma. The helpers keep no state, so they can be called in any order.
 */

    /** Montant d'un prix ; `null` s'il est absent ou dans une autre devise que l'euro. */
    private fun peagesHereMontant(p: JsonElement?): Double? {
        // A price whose currency is missing is treated as euros; only an explicit other currency
        // is rejected. The amount falls back from value to maxValue to minValue.
        val obj = p as? JsonObject ?: return null
        val currency = obj["currency"]?.jsonPrimitive?.contentOrNull
        if (currency != null && currency != "EUR") return null
        return montantPeage(obj, "value") ?: montantPeage(obj, "maxValue") ?: montantPeage(obj, "minValue")
    }

    /** Prix strictement positif, arrondi au millième. */
    private fun prixCarburantsPrix(r: JsonObject, cle: String): Double? {
        val v = r[cle]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: return null
        // Written as a negation so that zero, negative values and NaN are all rejected, since NaN
        // > 0 is false.
        if (!(v > 0.0)) return null
        // Rounds to thousandths, for example 1.23456 becomes 1234.56, then 1235, then 1.235.
        return kotlin.math.round(v * 1000.0) / 1000.0
    }

    /** Valeur « value » de la sous-section `cle` d'une étape, ou 0. */
    private fun itineraireDirectionsValeur(etape: JsonObject, cle: String): Long =
        (etape[cle] as? JsonObject)?.get("value")?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L

    /**
     * Surrounding whitespace is trimmed, so a value of spaces only reads as empty.
     */
    private fun pointagesFabString(obj: JsonObject, c: String): String =
        (obj[c] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""
    /**
     * "12" gives 12, while "", "1.5" or a missing key give 0, so 0 cannot be told apart from
     * absence.
     */
    private fun pointagesFabInt(obj: JsonObject, c: String): Int = pointagesFabString(obj, c).toIntOrNull() ?: 0
    private fun pointagesFabBoolean(obj: JsonObject, c: String): Boolean {
        val v = obj[c] as? JsonPrimitive ?: return false
        // Content that booleanOrNull reads as a boolean is used as it is; otherwise only the exact
        // text "1" counts as true, and "0", "" or "yes" give false.
        return v.booleanOrNull ?: (v.contentOrNull == "1")
    }

    private fun detailsDebitMatiereDouble(obj: JsonObject, c: String): Double? =
        detailsDebitMatiereString(obj, c).replace(',', '.').toDoubleOrNull()

    private fun detailsDebitMatiereBoolean(obj: JsonObject, c: String): Boolean {
        val v = obj[c] as? JsonPrimitive ?: return false
        return v.booleanOrNull ?: (v.contentOrNull == "1")
    }

    /** Durée préfixée de son signe, sauf si elle est nulle. */
    private fun detailsDebitMatiereDelta(duree: String, positif: Boolean): String {
        if (duree.isBlank()) return ""
        // A zero duration such as "00:00" is returned without a sign, so it never shows as
        // "+00:00" or "-00:00"; "01:30" with positif becomes "+01:30".
        if (duree.all { it == '0' || it == ':' }) return duree
        return (if (positif) "+" else "-") + duree
    }

    /**
     * A null amount is written as an explicit JSON null, so the key is still present in the body.
     */
    private fun enregistrerDebitMatiereNombre(builder: JsonObjectBuilder, cle: String, v: Double?) = if (v == null) builder.put(cle, JsonNull) else builder.put(cle, v)

    private fun listeDevisString(obj: JsonObject, k: String): String =
        (obj[k] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""

    private fun listeDevisBoolean(obj: JsonObject, k: String): Boolean {
        val v = obj[k] as? JsonPrimitive ?: return false
        return v.booleanOrNull ?: (v.contentOrNull == "1")
    }

    private fun devisDepuisJsonString(obj: JsonObject, c: String): String =
        (obj[c] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""

    private fun devisDepuisJsonDouble(obj: JsonObject, c: String): Double? =
        devisDepuisJsonString(obj, c).replace(',', '.').toDoubleOrNull()

    private fun devisDepuisJsonBoolean(obj: JsonObject, c: String): Boolean {
        val v = obj[c] as? JsonPrimitive ?: return false
        return v.booleanOrNull ?: (v.contentOrNull == "1")
    }

    private fun devisDepuisJsonObject(obj: JsonObject, vide: JsonObject, c: String): JsonObject =
        obj[c] as? JsonObject ?: vide

    private fun devisDepuisJsonListe(obj: JsonObject, c: String): List<JsonObject> =
        (obj[c] as? JsonArray).orEmpty().filterIsInstance<JsonObject>().sortedBy {
            devisDepuisJsonString(it, "OrdreAffichage").toIntOrNull() ?: Int.MAX_VALUE
        }

    private fun devisDepuisJsonIso(a: String): String =
        if (a.length == 8 && a.all(Char::isDigit)) "${a.take(4)}-${a.substring(4, 6)}-${a.takeLast(2)}" else ""

    private fun devisDepuisJsonFr(a: String): String =
        devisDepuisJsonIso(a).split('-').takeIf { it.size == 3 }?.let { "${it[2]}/${it[1]}/${it[0]}" } ?: a

    private fun corpsEnregistrementDevisNombre(builder: JsonObjectBuilder, api: TelranexApi, cle: String, v: Double?) =
        if (v == null) builder.put(cle, JsonNull) else builder.put(cle, api.arrondi2(v))

    /**
     * Negative ids are sent as 0.
     */
    private fun corpsEnregistrementDevisId(v: Long) = if (v < 0) 0L else v

    private fun corpsEnregistrementDevisTextes(l: List<TexteDevis>, cleId: String, cleTexte: String) =
        buildJsonArray {
            l.forEachIndexed { i, t ->
                add(
                    buildJsonObject {
                        put(cleId, corpsEnregistrementDevisId(t.id))
                        // The order is renumbered from 1 by list position, so reordering the list
                        // is what changes the order that is sent.
                        put("OrdreAffichage", i + 1)
                        put(cleTexte, t.texte)
                    },
                )
            }
        }

    private fun enregistrerDevisString(r: JsonObject, c: String): String =
        (r[c] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""

    private fun listeDossiersColmatageString(o: JsonObject, c: String): String =
        (o[c] as? JsonPrimitive)?.contentOrNull?.replace("\r\n", "\n")?.trim() ?: ""

    private fun demandeInfosColmatagePrimitive(o: JsonObject, c: String) = o[c] as? JsonPrimitive

    private fun demandeInfosColmatageString(o: JsonObject, c: String): String =
        demandeInfosColmatagePrimitive(o, c)?.contentOrNull?.replace("\r\n", "\n")?.trim() ?: ""

    private fun demandeInfosColmatageBoolean(o: JsonObject, c: String): Boolean {
        val v = demandeInfosColmatagePrimitive(o, c)
        // The fallback goes through the trimmed string, so " 1 " also counts as true here.
        return v?.booleanOrNull ?: (demandeInfosColmatageString(o, c) == "1")
    }

    private fun demandeInfosColmatageDouble(o: JsonObject, c: String): Double? =
        demandeInfosColmatagePrimitive(o, c)?.doubleOrNull?.takeIf { it != 0.0 }

    private fun demandeInfosColmatageInt(o: JsonObject, c: String): Int? =
        demandeInfosColmatagePrimitive(o, c)?.intOrNull?.takeIf { it != 0 }

    private fun demandeInfosColmatageDate(o: JsonObject, c: String): String {
        val d = demandeInfosColmatageString(o, c)
        // Only ten-character values are kept, and values starting with "0000" are rejected as
        // empty dates.
        return if (d.length == 10 && !d.startsWith("0000")) d else ""
    }

    private fun bilansString(o: JsonObject, c: String): String =
        (o[c] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""

    private fun bilanColmatagePrimitive(o: JsonObject, c: String) = o[c] as? JsonPrimitive

/*
 * Holds a lenient JSON configuration, a Ktor HTTP client and private readers that pull single
 * fields out of untyped JsonObject values. Each reader returns an empty string, false or null when
 * a field is missing or has the wrong type, so it does not throw. Text readers feed the boolean,
 * number and date readers. Signatures and quote lines are then built from those results.
 */
    /**
     * ignoreUnknownKeys lets extra server fields through. With coerceInputValues, a null or
     * unknown enum value falls back to the property's default where one exists.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        explicitNulls = false
    }

    private fun bilanColmatageTexte(o: JsonObject, c: String): String =
        bilanColmatagePrimitive(o, c)?.contentOrNull?.replace("\r\n", "\n")?.trim().orEmpty()

    /**
     * A real JSON boolean wins. Otherwise only the trimmed text "1" gives true, so "0", "" or
     * "yes" give false.
     */
    private fun bilanColmatageBooleen(o: JsonObject, c: String): Boolean =
        bilanColmatagePrimitive(o, c)?.booleanOrNull ?: (bilanColmatageTexte(o, c) == "1")

    // A zero value is treated as missing.
    private fun bilanColmatageReel(o: JsonObject, c: String): Double? =
        bilanColmatageTexte(o, c).replace(',', '.').toDoubleOrNull()?.takeIf { it != 0.0 }

    /**
     * The decimal part is truncated: "2,7" becomes 2.7 and then 2, and "0" gives null through the
     * zero rule.
     */
    private fun bilanColmatageEntier(o: JsonObject, c: String): Int? =
        bilanColmatageReel(o, c)?.toInt()

    // Keeps only full 10-character dates, dropping zero dates such as "0000-00-00".
    private fun bilanColmatageDate(o: JsonObject, c: String): String =
        bilanColmatageTexte(o, c).takeIf { it.length == 10 && !it.startsWith("0000") }.orEmpty()

    /**
     * The image field skips the text helper and removes every whitespace character, so a value
     * wrapped over several lines becomes one unbroken string.
     */
    private fun bilanColmatageSignature(o: JsonObject, nom: String, date: String, image: String): Signature =
        Signature(
            bilanColmatageTexte(o, nom),
            bilanColmatageDate(o, date),
            bilanColmatagePrimitive(o, image)?.contentOrNull.orEmpty().filterNot { it.isWhitespace() }
        )

    private fun prisesDeCotesTexte(o: JsonObject, c: String): String =
        (o[c] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()

    private fun ccpuTexte(o: JsonObject, c: String) =
        (o[c] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()

    private fun ccpuListe(o: JsonObject, c: String): List<JsonObject> =
        (o[c] as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()

    private fun attachementsPrimitive(o: JsonObject, c: String): JsonPrimitive? =
        o[c] as? JsonPrimitive

    /**
     * No trimming is done here, so " 1" gives false, unlike the bilanColmatage reader.
     */
    private fun attachementsBooleen(o: JsonObject, c: String): Boolean =
        attachementsPrimitive(o, c)?.booleanOrNull ?: (attachementsPrimitive(o, c)?.contentOrNull == "1")

    private fun transformationForfaitPrimitive(o: JsonObject, c: String): JsonPrimitive? =
        o[c] as? JsonPrimitive

    private fun transformationForfaitTexte(o: JsonObject, c: String): String =
        transformationForfaitPrimitive(o, c)?.contentOrNull?.trim().orEmpty()

    /**
     * Unlike bilanColmatageReel, zero is kept: "12,5" gives 12.5, "0" gives 0.0, and a missing or
     * non-numeric field gives null.
     */
    private fun transformationForfaitDecimal(o: JsonObject, c: String) =
        transformationForfaitPrimitive(o, c)?.contentOrNull?.trim()?.replace(',', '.')?.toDoubleOrNull()

    private fun journalTexte(o: JsonObject, c: String) =
        (o[c] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()

    /**
     * Lone carriage returns also become newlines, and the text is left untrimmed.
     */
    private fun detailEvenementTexte(o: JsonObject, c: String): String =
        (o[c] as? JsonPrimitive)?.contentOrNull
            ?.replace("\r\n", "\n")
            ?.replace('\r', '\n')
            .orEmpty()

    // Keeps only the date part, dropping zero dates such as "0000-00-00".
    private fun detailEvenementDate(o: JsonObject, c: String): String =
        detailEvenementTexte(o, c).take(10).takeIf { it.length == 10 && !it.startsWith("0000") }.orEmpty()

    private fun pointsControleTexte(o: JsonObject, c: String) =
        (o[c] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()

    // Lines without a numeric id get a negative id from their position.
    private fun devisDepuisJsonLignes(o: JsonObject, c: String, id: String, lib: String): List<TexteDevis> =
        devisDepuisJsonListe(o, c).mapIndexed { i, l -> TexteDevis(devisDepuisJsonString(l, id).toLongOrNull() ?: -(i + 1L), devisDepuisJsonString(l, lib)) }

/*
 * Classifies a JSON element by linking a "typeSwitch" dynamic call site once per switch, then
 * invoking its target with the element and a start index. Each switch owns one slot in a shared
 * atomic array of link results. The first caller links the site, and keep publishes that outcome
 * so concurrent callers all get the same result. A failed link is stored and rethrown on every
 * later call instead of being retried.
 */

    /** Type-switch index of [element] over JsonArray and JsonObject, searching from [index]. */
    private fun classifyArrayElement(element: Any?, index: Int): Int {
        // Slot 9 belongs to this switch; a non-null entry means linking already ran, whether it
        // succeeded or failed.
        var linked = CallSiteLinkage.cells.get(9)
        if (linked == null) {
            linked = try {
                // The labels are ordered JsonArray, JsonObject; site rejects a target whose type
                // differs from the call type.
                CallSiteLinkage.keep(
                    9,
                    CallSiteLinkage.site(
                        switchBootstrap(),
                        MethodHandles.lookup(),
                        "typeSwitch",
                        switchCallType(),
                        JsonArray::class.java,
                        JsonObject::class.java,
                    ),
                    null,
                )
            } catch (error: LinkageError) {
                // The LinkageError is recorded rather than thrown here, so get rethrows it now and
                // on every later call.
                CallSiteLinkage.keep(9, null, error)
            }
        }
        return try {
            (linked!!.get() as CallSite).target.invokeExact(element, index) as Int
        } catch (thrown: Throwable) {
            // Any throwable from the target, checked or not, escapes unchanged.
            CallSiteLinkage.pass<RuntimeException>(thrown)
        }
    }

    /** Type-switch index of [element] over JsonPrimitive, JsonArray and JsonObject, searching from [index]. */
    private fun classifyPrimitive(element: Any?, index: Int): Int {
        // Same scheme as classifyArrayElement, using slot 10 and listing JsonPrimitive first.
        var linked = CallSiteLinkage.cells.get(10)
        if (linked == null) {
            linked = try {
                CallSiteLinkage.keep(
                    10,
                    CallSiteLinkage.site(
                        switchBootstrap(),
                        MethodHandles.lookup(),
                        "typeSwitch",
                        switchCallType(),
                        JsonPrimitive::class.java,
                        JsonArray::class.java,
                        JsonObject::class.java,
                    ),
                    null,
                )
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(10, null, error)
            }
        }
        return try {
            (linked!!.get() as CallSite).target.invokeExact(element, index) as Int
        } catch (thrown: Throwable) {
            CallSiteLinkage.pass<RuntimeException>(thrown)
        }
    }

    /** Amorce du JDK qui lie les `when (x) { is … }` compilés en `typeSwitch` (java.lang.runtime.SwitchBootstraps). */
    private fun switchBootstrap(): MethodHandle = MethodHandles.lookup().findStatic(
        Class.forName("java.lang.runtime.SwitchBootstraps"),
        "typeSwitch",
        MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java, Array<Any>::class.java),
    )

    /** Type d'appel du switch : (élément, index de départ) → index du cas retenu. */
    private fun switchCallType(): MethodType = MethodType.methodType(Int::class.java, Any::class.java, Int::class.java)

    /**
     * Holds the outcome of linking one dynamic call site: either the linked value or the
     * LinkageError from the first attempt, so every later call observes the same result.
     */
    private class CallSiteLinkage private constructor(
        private val value: Any?,
        private val error: LinkageError?,
    ) {
        fun get(): Any? {
            // A stored error wins over the value, so a failed slot always throws.
            error?.let { throw it }
            return value
        }

        companion object {
            /**
             * A slot stays null until keep first stores into it and is never replaced afterwards.
             */
            val cells = AtomicReferenceArray<CallSiteLinkage?>(11)

            fun keep(index: Int, value: Any?, error: LinkageError?): CallSiteLinkage? {
                // Only the first store into an empty slot succeeds; the read-back below gives
                // racing callers the winner's result.
                cells.compareAndSet(
                    index,
                    null,
                    CallSiteLinkage(value = value, error = error),
                )
                return cells.get(index)
            }

            /**
             * Arguments are the lookup, name, call type and static labels, in that order.
             */
            fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                return try {
                    val result = bootstrap.invokeWithArguments(*arguments)
                    val linked = (result as? CallSite) ?: throw ClassCastException()
                    // arguments[2] is the requested call type.
                    if (linked.target.type() != arguments[2]) {
                        throw WrongMethodTypeException()
                    }
                    linked
                } catch (error: Error) {
                    throw error
                } catch (throwable: Throwable) {
                    throw BootstrapMethodError(throwable)
                }
            }

            /**
             * Runs a bootstrap only if its first parameter is a Lookup and it takes at least two,
             * then checks the result against the class in arguments[2].
             */
            fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                return try {
                    val descriptor = bootstrap.type()
                    if (
                        descriptor.parameterCount() < 2 ||
                        descriptor.parameterType(0) != MethodHandles.Lookup::class.java
                    ) {
                        throw BootstrapMethodError()
                    }
                    val target = arguments[2] as Class<*>
                    MethodHandles.identity(target).invoke(
                        bootstrap.invokeWithArguments(*arguments),
                    )
                } catch (error: Error) {
                    throw error
                } catch (throwable: Throwable) {
                    throw BootstrapMethodError(throwable)
                }
            }

            /**
             * A cause that is already a LinkageError is returned as is. Otherwise, for example, a
             * NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is
             * that exception.
             */
            fun failure(throwable: ReflectiveOperationException): LinkageError {
                (throwable.cause as? LinkageError)?.let { return it }
                val error: LinkageError = when (throwable) {
                    is IllegalAccessException -> IllegalAccessError(throwable.message)
                    is NoSuchMethodException -> NoSuchMethodError(throwable.message)
                    is NoSuchFieldException -> NoSuchFieldError(throwable.message)
                    else -> IncompatibleClassChangeError(throwable.message)
                }
                return error.apply { initCause(throwable.cause ?: throwable) }
            }

            /**
             * T is erased, so the cast never fails and the throwable escapes with its own type,
             * even when it is checked.
             */
            @Suppress("UNCHECKED_CAST", "TooGenericExceptionThrown")
            fun <T : Throwable> pass(throwable: Throwable): Nothing = throw throwable as T
        }
    }

/*
 * Adds HERE toll data to an itinerary, running its peagesHere requests concurrently inside one
 * coroutineScope. peagesHere is always filled from HERE. peages keeps an existing value and
 * otherwise takes the HERE result. source records which of the two supplied peages.
 */

private suspend fun avecPeagesHereItineraire(
    itineraire: Itineraire,
    o: Pair<Double, Double>,
    a: Pair<Double, Double>
): Itineraire = coroutineScope {
    // Known tolls are kept; HERE only fills them in when missing
    val part1 = (if (itineraire.peages == null) async { peagesHere(o, a, false) } else null)
    // Requested even when peages is already known.
    val part2 = async { peagesHere(o, a, true) }
    val peages = (itineraire.peages ?: part1?.await())
    return@coroutineScope itineraire.copy(
        peages = peages,
        peagesClasse2 = part2.await(),
        sourcePeages = if (itineraire.peages != null) {
            "Google"
        } else {
            if (peages != null) {
                "HERE"
            } else {
                // Neither source yielded tolls.
                null
            }
        }
    )
}
}

// Premier champ non vide parmi les clés données, sinon une chaîne vide.
private fun JsonObject.rechercheInterventionsChamp(vararg cles: String): String {
    for (cle in cles) {
        // Values are trimmed, so whitespace-only fields are skipped and the next key is tried.
        val valeur = (this[cle] as? JsonPrimitive)
            ?.contentOrNull?.trim()
        if (!valeur.isNullOrEmpty()) return valeur
    }
    return ""
}

// Cherche le premier numéro de devis positif : dans les clés connues, puis dans toute la réponse.
private fun dupliquerDevisNumero(e: JsonElement?): Long? = when (e) {
    is JsonPrimitive -> e.contentOrNull?.trim()?.toLongOrNull()?.takeIf { it > 0 }
    is JsonArray -> e.firstNotNullOfOrNull(::dupliquerDevisNumero)
    is JsonObject -> e.let { obj ->
        listOf("IDDevis", "nouveau_num_devis", "nouveau_devis", "num_devis", "id_devis", "numero")
            .firstNotNullOfOrNull { clé -> obj[clé]?.let(::dupliquerDevisNumero) }
            ?: obj.values.firstNotNullOfOrNull(::dupliquerDevisNumero)
    }
    else -> null
}

// Teintes des trajets sur la carte (« RRGGBB »), prises dans l'ordre ; leur nombre borne celui des trajets.
val COULEURS_TRAJETS: List<String> = listOf("4F46E5", "067647", "B54708", "9333EA", "0891B2", "DB2777")

// Montant lu dans l'objet prix ; null si la clé manque ou si la valeur n'est pas un nombre.
private fun montantPeage(prix: JsonObject, cle: String): Double? =
    prix[cle]
        ?.jsonPrimitive
        ?.contentOrNull
        ?.toDoubleOrNull()
