// Stand-in service for the outside servers the app calls: one HTTPS server (JDK HttpsServer) on
// 127.0.0.1:443 that answers by the request's Host header and path, computing each answer from a
// world file. The hosts file stubs/hosts (-Djdk.net.hosts.file) points the hosts here, and the
// trust store stubs/stubs.p12 (-Djavax.net.ssl.trustStore) holds the certificate it serves.
package galmevel.radar.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.OutputStream
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

typealias StandInHandler = (StandInCall) -> Unit

/** One request. A handler that does not reply leaves a 404. */
class StandInCall(val exchange: HttpExchange, val world: World, val nowMs: Long) {
    val host: String = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
    val path: String = exchange.requestURI.path
    val segments: List<String> = path.trim('/').split('/')
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
    var answered = false
        private set

    fun reply(status: Int, body: ByteArray, type: String) {
        answered = true
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    fun json(body: JsonElement, status: Int = 200) = reply(status, body.toString().toByteArray(), "application/json")

    /**
     * Starts a 200 whose body the handler writes itself (a live stream) until the client leaves. The
     * body goes out raw, as an Icecast server sends it: a length never reached instead of chunks.
     */
    fun stream(type: String): OutputStream {
        answered = true
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(200, Long.MAX_VALUE)
        return exchange.responseBody
    }

    fun error(status: Int, message: String) = json(JsonObject(mapOf("error" to JsonPrimitive(message))), status)

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
}

class StandInService(worldFile: File = File(System.getProperty("galmevel.world") ?: "stubs/world.json")) {
    @Volatile var world: World = World.load(worldFile)
    val worker = WorkerStandIn()
    private val handlers = HashMap<String, StandInHandler>()
    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null

    init {
        register(trafficStandIns())
        register(lookupStandIns())
        register(worker.handlers())
        register(marineStandIns())
        register(weatherStandIns())
        register(liveAtcStandIns())
        register(tileStandIns())
        register(radarTileStandIns())
    }

    fun register(byHost: Map<String, StandInHandler>) = handlers.putAll(byHost)

    fun start(): StandInService {
        val storeFile = System.getProperty("galmevel.keystore") ?: System.getProperty("javax.net.ssl.trustStore") ?: "stubs/stubs.p12"
        val pass = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "galmevel").toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { File(storeFile).inputStream().use { load(it, pass) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, pass) }
        // The default TLS provider: the JDK's in a plain JVM, Conscrypt inside Robolectric. Under
        // Robolectric start it once Conscrypt is installed (in the test or @Before, not @BeforeClass):
        // the JDK's TLS classes fail to initialise once Conscrypt leads the providers.
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        val https = bind()
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "stand-in").apply { isDaemon = true } }
        https.httpsConfigurator = HttpsConfigurator(tls)
        https.executor = pool
        https.createContext("/") { ex -> handle(ex) }
        https.start()
        server = https
        executor = pool
        return this
    }

    // Another run on this machine may hold the port for a while: wait for it.
    private fun bind(attempt: Int = 0): HttpsServer = try {
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 64)
    } catch (e: BindException) {
        if (attempt >= 240) throw e
        Thread.sleep(500)
        bind(attempt + 1)
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val call = StandInCall(ex, world, System.currentTimeMillis())
        try {
            val handler = handlers[call.host]
            if (handler == null) call.error(502, "no stand-in for host ${call.host}") else handler(call)
            if (!call.answered) call.error(404, "not found: ${call.path}")
        } catch (e: Exception) {
            if (!call.answered) runCatching { call.error(500, e.toString()) }
        } finally {
            ex.close()
        }
    }
}

/** Start command: runs the stand-in service on the world file named by -Dgalmevel.world until killed. */
fun main() {
    StandInService().start()
    println("Stand-in service listening on 127.0.0.1:443")
    Thread.currentThread().join()
}
