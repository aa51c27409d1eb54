/*
 * Stand-in for the servers the app calls by their production names (relay, web dashboard, LLM
 * providers): one okhttp MockWebServer on 127.0.0.2:443 over TLS. The test JVM maps those names to
 * 127.0.0.2 through stubs/hosts (-Djdk.net.hosts.file) and trusts the certificate written here to
 * the javax.net.ssl.trustStore path, so the app's own clients reach it unchanged.
 */
package stubs

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import mail.shipbox.app.ai.LlmProviders
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

/** One host's answers; the server picks it by the request's host name. */
interface HostStandIn {
    /** The answer to [request], or null when it is not one of this host's paths (the server answers 404). */
    fun dispatch(request: RecordedRequest): MockResponse?
}

object StandInServer {
    const val ADDRESS = "127.0.0.2"
    const val PORT = 443
    const val DASHBOARD_HOST = "app.dashboard.example"
    val RELAY_HOSTS = setOf("app.service.example", "app.relayhost.example")

    // A JVM-wide slot: a second Robolectric sandbox loads its own copy of this object, and must
    // take the port over from the first one.
    private const val RUNNING_KEY = "stubs.standin.server"

    val relay = RelayStandIn()
    val llm = LlmStandIn()
    val dashboard = DashboardStandIn()

    private var server: MockWebServer? = null
    private val received = mutableListOf<String>()

    /** Installs the software AndroidKeyStore, writes the trust store and binds 127.0.0.2:443; idempotent. */
    @Synchronized
    fun start() {
        AndroidKeyStoreStandIn.install()
        if (server != null) return
        val names = hostNames()
        val certificate = HeldCertificate.Builder()
            .commonName("ShipBox stand-in")
            .apply { names.forEach { addSubjectAlternativeName(it) } }
            .build()
        writeTrustStore(certificate)
        (System.getProperties()[RUNNING_KEY] as? Closeable)?.close()
        val mock = MockWebServer()
        mock.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        mock.dispatcher = HostDispatcher()
        mock.start(InetAddress.getByName(ADDRESS), PORT)
        server = mock
        System.getProperties()[RUNNING_KEY] = Closeable { stop() }
    }

    @Synchronized
    fun stop() {
        server?.shutdown()
        server = null
    }

    /** Forgets what the stand-ins hold (mailboxes, mail, zone, requests); the keystore keeps its keys. */
    fun reset() {
        relay.reset()
        llm.reset()
        dashboard.reset()
        synchronized(received) { received.clear() }
    }

    /** "METHOD host/path" of every request received since start or reset, oldest first. */
    fun received(): List<String> = synchronized(received) { received.toList() }

    /** Every name in the hosts file: the certificate must cover each one the app may call. */
    private fun hostNames(): List<String> {
        val hosts = File(System.getProperty("jdk.net.hosts.file") ?: "stubs/hosts")
        val fromFile = if (hosts.isFile) {
            hosts.readLines()
                .map { it.substringBefore('#').trim() }
                .filter { it.startsWith("$ADDRESS ") || it.startsWith("$ADDRESS\t") }
                .flatMap { it.split(Regex("\\s+")).drop(1) }
        } else {
            emptyList()
        }
        return (fromFile + RELAY_HOSTS + DASHBOARD_HOST + llmHosts()).distinct()
    }

    private fun llmHosts(): Set<String> = LlmProviders.all.map { it.chatUrl.toHttpUrl().host }.toSet()

    private fun writeTrustStore(certificate: HeldCertificate) {
        val path = System.getProperty("javax.net.ssl.trustStore")
            ?: File.createTempFile("stub-truststore", ".p12").path.also {
                // Run without the surefire argLine (e.g. from an IDE): point this JVM at it now,
                // before any client builds its trust manager.
                System.setProperty("javax.net.ssl.trustStore", it)
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            }
        val password = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "changeit")
            .also { System.setProperty("javax.net.ssl.trustStorePassword", it) }
            .toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        store.load(null, null)
        store.setCertificateEntry("shipbox-stand-in", certificate.certificate)
        val target = File(path)
        target.absoluteFile.parentFile?.mkdirs()
        val temporary = File(target.path + ".tmp")
        temporary.outputStream().use { store.store(it, password) }
        if (!temporary.renameTo(target)) {
            temporary.copyTo(target, overwrite = true)
            temporary.delete()
        }
    }

    private class HostDispatcher : Dispatcher() {
        private val llmHosts by lazy { llmHosts() }

        override fun dispatch(request: RecordedRequest): MockResponse {
            val host = request.hostName()
            synchronized(received) { received += "${request.method} $host${request.path}" }
            val handler: HostStandIn = when (host) {
                in RELAY_HOSTS -> relay
                DASHBOARD_HOST -> dashboard
                in llmHosts -> llm
                else -> return jsonResponse(421, JSONObject().put("error", "no stand-in for host $host").toString())
            }
            return try {
                handler.dispatch(request)
                    ?: jsonResponse(404, JSONObject().put("error", "not found: ${request.method} ${request.path}").toString())
            } catch (e: Exception) {
                e.printStackTrace()
                jsonResponse(500, JSONObject().put("error", e.toString()).toString())
            }
        }
    }
}

/** Host or HTTP/2 :authority, without port, lower case. */
fun RecordedRequest.hostName(): String =
    (headers["Host"] ?: headers[":authority"] ?: "").substringBefore(':').trim().lowercase()

/** Path without the query string. */
fun RecordedRequest.pathOnly(): String = (path ?: "").substringBefore('?')

fun jsonResponse(code: Int, body: String): MockResponse =
    MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(body)
