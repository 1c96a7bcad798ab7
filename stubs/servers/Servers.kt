// Starts the stand-ins for the gateway, the central, a DMR master and the DMR server list, none of which is in this
// project.
package servers

import java.io.File
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockWebServer

/** Both stand-ins in this JVM, for tests: `Servers().start()`, then [gatewayUrl], [centralUrl]. */
class Servers(dataFile: File = File("stubs/servers/data.json")) {
    val data = Data(dataFile)
    val gateway = Gateway(data)
    val central = Central(data) { gatewayUrl }
    val dmrMaster = DmrMaster(data)
    val dmrList = DmrList()

    /** ws://127.0.0.1:<port>/ws, once started. */
    val gatewayUrl: String get() = gateway.url
    /** http://127.0.0.1:<port>, once started. */
    val centralUrl: String get() = central.url
    /** The DMR master's UDP port on 127.0.0.1, once started. */
    val dmrPort: Int get() = dmrMaster.port
    /** The port on 127.0.0.1 through which the phone reaches servers.example (the DMR server list), once started. */
    val dmrListPort: Int get() = dmrList.port

    /** Port 0 picks a free port. */
    fun start(gatewayPort: Int = 0, centralPort: Int = 0, dmrPort: Int = 0, dmrListPort: Int = 0): Servers {
        gateway.start(gatewayPort); central.start(centralPort); dmrMaster.start(dmrPort); dmrList.start(dmrListPort)
        return this
    }

    fun stop() { gateway.stop(); central.stop(); dmrMaster.stop(); dmrList.stop() }

    companion object {
        // MockWebServer logs each request; held here so the level set on it stays.
        private val log = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }

        /** Arguments: gateway port, central port, DMR master port, DMR server list port (8765 8766 62031 8767); runs
         *  until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = Servers().start(args.getOrNull(0)?.toInt() ?: 8765, args.getOrNull(1)?.toInt() ?: 8766,
                args.getOrNull(2)?.toInt() ?: 62031, args.getOrNull(3)?.toInt() ?: 8767)
            log.level = Level.INFO
            Runtime.getRuntime().addShutdownHook(Thread { s.stop() })
            println("gateway: ${s.gatewayUrl}")
            println("central: ${s.centralUrl}")
            println("DMR master: 127.0.0.1:${s.dmrPort} (UDP)")
            println("DMR server list: https://servers.example/dmr-servers.json through 127.0.0.1:${s.dmrListPort}")
            // The command centre: the user centre on the gateway, logged in at the first "centre" line.
            val centre by lazy {
                OkHttpClient().newWebSocket(Request.Builder().url(s.gatewayUrl).build(), object : WebSocketListener() {
                    override fun onMessage(webSocket: WebSocket, text: String) = println("centre ← $text")
                }).apply { send("""{"t":"hello","user":"centre","pass":"centre123"}""") }
            }
            // A line "ring USER" on standard input rings that user's device through the gateway; "centre JSON" sends
            // JSON to the gateway as the command centre.
            System.`in`.bufferedReader().lineSequence().forEach { l ->
                val w = l.trim().split(Regex("\\s+"), limit = 2)
                if (w[0] == "ring" && w.size == 2) println(if (s.gateway.ring(w[1])) "rang ${w[1]}" else "${w[1]} is not online")
                if (w[0] == "centre" && w.size == 2) centre.send(w[1])
            }
            Thread.currentThread().join()
        }
    }
}
