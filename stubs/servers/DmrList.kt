// Stand-in for the DMR server list that DmrServers fetches from https://servers.example/dmr-servers.json (not on
// this machine): stubs/servers/dmr-servers.json over TLS, with a certificate for servers.example that
// build-resources.sh makes once (target/servers-example.p12). The phone reaches servers.example through this
// server's port, as through a proxy, and trusts that certificate (console.Phone.serversExample).
package servers

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

class DmrList(private val file: File = File("stubs/servers/dmr-servers.json")) {
    private val server = MockWebServer()
    val port: Int get() = server.port

    fun start(port: Int) {
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASS) }
        server.useHttps(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }.socketFactory, true)
        server.dispatcher = object : Dispatcher() {
            // The CONNECT to servers.example:443 opens the tunnel that TLS then runs in.
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            override fun dispatch(request: RecordedRequest) = when {
                request.method == "CONNECT" -> peek()
                request.path == "/dmr-servers.json" -> MockResponse().setHeader("Content-Type", "application/json").setBody(file.readText())
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun stop() = server.shutdown()

    companion object {
        private val PASS = "stand-in".toCharArray()
        private val store by lazy {
            KeyStore.getInstance("PKCS12").apply { File("target/servers-example.p12").inputStream().use { load(it, PASS) } }
        }
        /** servers.example's certificate. */
        val cert: X509Certificate get() = store.getCertificate("servers.example") as X509Certificate
    }
}
