// Stand-in for a DMR master (UDP, the MMDVM "Homebrew" protocol), which is not in this project:
// it logs in the users' DMR IDs of data.json with a salted password hash, answers config, options
// and keep-alives, and relays voice bursts (DMRD) between the clients logged in.
package servers

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.random.Random

class DmrMaster(private val data: Data) {
    private var sock: DatagramSocket? = null
    val port: Int get() = sock?.localPort ?: 0

    /** A client past RPTL: its salt; keyed after RPTK, running after RPTC. */
    class Client(val addr: SocketAddress, val salt: ByteArray) {
        var keyed = false; var running = false
        var callsign = ""; var options = ""
        /** The XLX module it linked (A-Z), or "". */
        var module = ""
    }
    val clients = ConcurrentHashMap<Int, Client>()

    /** A voice burst received: who sent it, to whom, its frame type and data type, its 33 bytes. */
    class Burst(val src: Int, val dst: Int, val frameType: Int, val dataType: Int, val data: ByteArray)
    val bursts = CopyOnWriteArrayList<Burst>()

    fun start(port: Int = 0) {
        val s = DatagramSocket(port, InetAddress.getLoopbackAddress())
        sock = s
        thread(isDaemon = true, name = "dmr-master") {
            val buf = ByteArray(1024)
            while (!s.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                runCatching { s.receive(p) }.onFailure { return@thread }
                handle(buf.copyOf(p.length), p.socketAddress)
            }
        }
    }

    fun stop() { sock?.close() }

    private fun handle(p: ByteArray, from: SocketAddress) {
        val t = String(p, 0, minOf(p.size, 7), Charsets.US_ASCII)
        when {
            t.startsWith("RPTL") -> {
                val id = int(p, 4, 4)
                if (id == 0 || data.users.values.none { it.dmrId == id }) return send(from, "MSTNAK", id)
                val c = Client(from, Random.nextBytes(4))
                clients[id] = c
                send(from, "RPTACK".toByteArray() + c.salt)
            }
            t.startsWith("RPTK") -> {
                val id = int(p, 4, 4)
                val c = clients[id]?.takeIf { it.addr == from } ?: return send(from, "MSTNAK", id)
                val want = MessageDigest.getInstance("SHA-256").digest(c.salt + data.dmrPassword.toByteArray())
                if (p.copyOfRange(8, p.size).contentEquals(want)) { c.keyed = true; send(from, "RPTACK", id) }
                else { clients.remove(id); send(from, "MSTNAK", id) }
            }
            t.startsWith("RPTCL") -> clients.remove(int(p, 5, 4))
            t.startsWith("RPTC") -> {
                val id = int(p, 4, 4)
                val c = clients[id]?.takeIf { it.keyed && p.size == 302 } ?: return send(from, "MSTNAK", id)
                c.callsign = String(p, 8, 8, Charsets.US_ASCII).trim(); c.running = true
                send(from, "RPTACK", id)
            }
            t.startsWith("RPTO") -> {
                val id = int(p, 4, 4)
                val c = running(id, from) ?: return send(from, "MSTNAK", id)
                c.options = String(p, 8, p.size - 8, Charsets.US_ASCII)
                send(from, "RPTACK", id)
            }
            t.startsWith("RPTPING") -> {
                val id = int(p, 7, 4)
                if (running(id, from) == null) send(from, "MSTNAK", id) else send(from, "MSTPONG", id)
            }
            t.startsWith("DMRD") && p.size >= 53 -> {
                val id = int(p, 11, 4)
                val c = running(id, from) ?: return
                val bits = p[15].toInt()
                val b = Burst(int(p, 5, 3), int(p, 8, 3), (bits shr 4) and 3, bits and 0x0F, p.copyOfRange(20, 53))
                bursts += b
                // A header to 4001-4026 links that XLX module; other bursts go to every other client.
                if (b.dst in 4001..4026) { if (b.frameType == 2 && b.dataType == 1) c.module = ('A' + (b.dst - 4001)).toString() }
                else for ((other, o) in clients) if (other != id && o.running) send(o.addr, p)
            }
        }
    }

    private fun running(id: Int, from: SocketAddress) = clients[id]?.takeIf { it.running && it.addr == from }

    private fun send(to: SocketAddress, tag: String, id: Int) =
        send(to, tag.toByteArray() + ByteArray(4) { (id shr (24 - 8 * it)).toByte() })

    private fun send(to: SocketAddress, p: ByteArray) { runCatching { sock?.send(DatagramPacket(p, p.size, to)) } }

    private fun int(p: ByteArray, at: Int, n: Int): Int {
        var v = 0
        for (i in 0 until n) v = (v shl 8) or (p.getOrElse(at + i) { 0 }.toInt() and 0xFF)
        return v
    }
}
