// Starts the stand-ins for the gateway, the central and a DMR master, none of which is in this project.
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
    val dmrMaster = DmrMaster(data)

    /** ws://127.0.0.1:<port>/ws, once started. */
    val gatewayUrl: String get() = gateway.url
    /** http://127.0.0.1:<port>, once started. */
    val centralUrl: String get() = central.url
    /** The DMR master's UDP port on 127.0.0.1, once started. */
    val dmrPort: Int get() = dmrMaster.port

    /** Port 0 picks a free port. */
    fun start(gatewayPort: Int = 0, centralPort: Int = 0, dmrPort: Int = 0): Servers {
        gateway.start(gatewayPort); central.start(centralPort); dmrMaster.start(dmrPort)
        return this
    }

    fun stop() { gateway.stop(); central.stop(); dmrMaster.stop() }

    companion object {
        // MockWebServer logs each request; held here so the level set on it stays.
        private val log = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }

        /** Arguments: gateway port, central port, DMR master port (8765 8766 62031); runs until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = Servers().start(args.getOrNull(0)?.toInt() ?: 8765, args.getOrNull(1)?.toInt() ?: 8766,
                args.getOrNull(2)?.toInt() ?: 62031)
            log.level = Level.INFO
            Runtime.getRuntime().addShutdownHook(Thread { s.stop() })
            println("gateway: ${s.gatewayUrl}")
            println("central: ${s.centralUrl}")
            println("DMR master: 127.0.0.1:${s.dmrPort} (UDP)")
            Thread.currentThread().join()
        }
    }
}
