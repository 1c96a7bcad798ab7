// Starts the stand-ins for the gateway and the central, neither of which is in this project.
package servers

import java.io.File
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.mockwebserver.MockWebServer

/** Both stand-ins in this JVM, for tests: `Servers().start()`, then [gatewayUrl], [centralUrl]. */
class Servers(dataFile: File = File("stubs/servers/data.json")) {
    val data = Data(dataFile)
    val gateway = Gateway(data)
    val central = Central(data) { gatewayUrl }

    /** ws://127.0.0.1:<port>/ws, once started. */
    val gatewayUrl: String get() = gateway.url
    /** http://127.0.0.1:<port>, once started. */
    val centralUrl: String get() = central.url

    /** Port 0 picks a free port. */
    fun start(gatewayPort: Int = 0, centralPort: Int = 0): Servers {
        gateway.start(gatewayPort); central.start(centralPort)
        return this
    }

    fun stop() { gateway.stop(); central.stop() }

    companion object {
        // MockWebServer logs each request; held here so the level set on it stays.
        private val log = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }

        /** Arguments: gateway port, central port (8765 8766); runs until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = Servers().start(args.getOrNull(0)?.toInt() ?: 8765, args.getOrNull(1)?.toInt() ?: 8766)
            log.level = Level.INFO
            Runtime.getRuntime().addShutdownHook(Thread { s.stop() })
            println("gateway: ${s.gatewayUrl}")
            println("central: ${s.centralUrl}")
            Thread.currentThread().join()
        }
    }
}
