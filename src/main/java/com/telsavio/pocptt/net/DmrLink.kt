package com.telsavio.pocptt.net

import com.telsavio.pocptt.audio.DmrFrame
import com.telsavio.pocptt.audio.Vocoder
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.security.MessageDigest
import kotlin.random.Random

/**
 * The UDP link to a DMR master (MMDVM "Homebrew" protocol), on its own thread:
 * login (RPTL) → the master's salt → key (RPTK: sha256(salt + password)) → station config (RPTC)
 * → running, with keep-alives (RPTPING / MSTPONG) and voice bursts both ways (DMRD).
 * Callbacks come from the link's thread.
 */
class DmrLink(
    private val host: String,
    private val port: Int,
    private val id: Int,
    private val password: String,
    private val callsign: String,
) {
    enum class State { IDLE, SENT_LOGIN, SENT_KEY, SENT_CONFIG, RUNNING, FAILED, CLOSED }

    var onState: (State) -> Unit = {}
    /** (src, dst, slot 1/2, frame type 0 voice / 1 voice sync / 2 data sync, 33-byte burst) */
    var onVoice: (Int, Int, Int, Int, ByteArray) -> Unit = { _, _, _, _, _ -> }

    @Volatile var state = State.IDLE; private set
    /** Why the link failed; "" while it has not. */
    @Volatile var failure = ""; private set

    private var sock: DatagramSocket? = null
    @Volatile private var closed = false
    private var stepAt = 0L
    private var lastPing = 0L
    private var lastPong = 0L
    private var seq = 0
    private var stream = 0
    // counters for diag()
    @Volatile private var txN = 0
    @Volatile private var rxN = 0
    @Volatile private var pongs = 0

    fun start() {
        Thread({ run() }, "dmr-link").apply { isDaemon = true }.start()
    }

    /** Logs out and closes; no callback follows CLOSED. */
    fun stop() {
        if (closed) return
        if (state == State.RUNNING) send(tag("RPTCL"))
        closed = true
        sock?.close()
        if (state != State.FAILED) { state = State.CLOSED; onState(State.CLOSED) }
    }

    /** RPTO: the options string, e.g. "XLX:4001". */
    fun sendOptions(options: String) = send(tag("RPTO") + options.toByteArray(Charsets.US_ASCII))

    /** Links an XLX module (4001 = A … 4026 = Z): a call to it, a header then a terminator. */
    fun linkModule(tg: Int) {
        beginTransmission()
        sendVoice(tg, dataSyncBurst(), frameType = 2, dataType = 1)
        sendVoice(tg, dataSyncBurst(), frameType = 2, dataType = 2)
    }

    /** A new stream id and sequence for the next transmission. */
    fun beginTransmission() { stream = Random.nextInt(); seq = 0 }

    /** A burst carrying the data sync pattern (voice header / terminator) and no payload. */
    fun dataSyncBurst(): ByteArray = ByteArray(Vocoder.FRAME_BYTES).let { z -> DmrFrame.build(z, z, z, DATA_SYNC) }

    /**
     * DMRD: one burst to group [tg] on slot 2. [frameType] 0 voice, 1 voice sync, 2 data sync;
     * [dataType] is the low nibble: the voice burst A-F (0-5), or the data type (1 header, 2 terminator).
     */
    fun sendVoice(tg: Int, burst: ByteArray, frameType: Int, dataType: Int) {
        if (state != State.RUNNING) return
        val p = ByteArray(53)
        "DMRD".toByteArray().copyInto(p)
        p[4] = seq++.toByte()
        put(p, 5, id, 3); put(p, 8, tg, 3); put(p, 11, id, 4)
        p[15] = (0x80 or ((frameType and 3) shl 4) or (dataType and 0x0F)).toByte()
        put(p, 16, stream, 4)
        burst.copyInto(p, 20, 0, minOf(DmrFrame.BURST_BYTES, burst.size))
        send(p); txN++
    }

    fun diag(): String = "ลิงก์    : $host:$port id=$id $state${if (failure.isEmpty()) "" else " — $failure"}\n" +
        "          ส่ง=$txN burst  รับ=$rxN burst  pong=$pongs"

    private fun run() {
        try {
            val s = DatagramSocket()
            sock = s
            if (closed) { s.close(); return }
            s.connect(InetSocketAddress(host, port))
            s.soTimeout = 500
            step(State.SENT_LOGIN, tag("RPTL"))
            val buf = ByteArray(1024)
            while (!closed) {
                val pk = DatagramPacket(buf, buf.size)
                try { s.receive(pk); onPacket(buf.copyOf(pk.length)) } catch (_: SocketTimeoutException) {}
                tick()
            }
        } catch (e: Exception) {
            if (!closed) fail("ติดต่อเซิร์ฟเวอร์ไม่ได้: ${e.message}")
        }
    }

    private fun onPacket(p: ByteArray) {
        val t = String(p, 0, minOf(p.size, 7), Charsets.US_ASCII)
        when {
            t.startsWith("RPTACK") -> when (state) {
                State.SENT_LOGIN -> {
                    val salt = p.copyOfRange(6, 10)
                    val hash = MessageDigest.getInstance("SHA-256").digest(salt + password.toByteArray())
                    step(State.SENT_KEY, tag("RPTK") + hash)
                }
                State.SENT_KEY -> step(State.SENT_CONFIG, config())
                State.SENT_CONFIG -> { lastPong = wallMs(); setState(State.RUNNING) }
                else -> {}
            }
            t.startsWith("MSTNAK") -> fail(when (state) {
                State.SENT_LOGIN -> "เซิร์ฟเวอร์ไม่รับ DMR ID $id"
                State.SENT_KEY -> "เซิร์ฟเวอร์ปฏิเสธรหัสผ่าน"
                State.SENT_CONFIG -> "เซิร์ฟเวอร์ไม่รับข้อมูลสถานี"
                else -> "เซิร์ฟเวอร์ตัดการเชื่อมต่อ"
            })
            t.startsWith("MSTPONG") -> { lastPong = wallMs(); pongs++ }
            t.startsWith("MSTCL") -> fail("เซิร์ฟเวอร์ปิดการเชื่อมต่อ")
            t.startsWith("DMRD") && p.size >= 53 && state == State.RUNNING -> {
                rxN++
                val bits = p[15].toInt()
                onVoice(get(p, 5, 3), get(p, 8, 3), if (bits and 0x80 != 0) 2 else 1, (bits shr 4) and 3, p.copyOfRange(20, 53))
            }
        }
    }

    /** A handshake step unanswered for 5 s, or 30 s without a pong, fails the link; pings every 5 s. */
    private fun tick() {
        val t = wallMs()
        when (state) {
            State.SENT_LOGIN, State.SENT_KEY, State.SENT_CONFIG -> if (t - stepAt > 5000) fail("เซิร์ฟเวอร์ไม่ตอบ")
            State.RUNNING -> {
                if (t - lastPong > 30_000) fail("ขาดการติดต่อกับเซิร์ฟเวอร์")
                else if (t - lastPing >= 5000) { lastPing = t; send(tag("RPTPING")) }
            }
            else -> {}
        }
    }

    /** RPTC: the station's fixed-width fields (callsign, frequencies, power, colour code, place, slots, software). */
    private fun config(): ByteArray {
        val f = StringBuilder()
        fun field(v: String, n: Int) = f.append(v.take(n).padEnd(n))
        field(callsign, 8); field("000000000", 9); field("000000000", 9); field("01", 2); field("01", 2)
        field("0.0000", 8); field("0.00000", 9); field("000", 3); field("", 20); field("", 19)
        field("4", 1); field("", 124); field("Android", 40); field("", 40)
        return tag("RPTC") + f.toString().toByteArray(Charsets.US_ASCII)
    }

    private fun step(st: State, p: ByteArray) { stepAt = wallMs(); setState(st); send(p) }

    private fun setState(st: State) { if (closed) return; state = st; onState(st) }

    private fun fail(why: String) {
        if (closed || state == State.FAILED) return
        failure = why
        setState(State.FAILED)
        closed = true
        sock?.close()
    }

    private fun send(p: ByteArray) { runCatching { sock?.send(DatagramPacket(p, p.size)) } }

    /** [t] followed by this station's 4-byte id. */
    private fun tag(t: String) = t.toByteArray(Charsets.US_ASCII) + ByteArray(4).also { put(it, 0, id, 4) }

    private fun wallMs() = System.currentTimeMillis()

    /** BS-sourced data sync, DFF57D75DF5D. */
    private val DATA_SYNC = byteArrayOf(0xDF.toByte(), 0xF5.toByte(), 0x7D, 0x75, 0xDF.toByte(), 0x5D)

    private fun put(p: ByteArray, at: Int, v: Int, n: Int) { for (i in 0 until n) p[at + i] = (v shr (8 * (n - 1 - i))).toByte() }
    private fun get(p: ByteArray, at: Int, n: Int): Int { var v = 0; for (i in 0 until n) v = (v shl 8) or (p[at + i].toInt() and 0xFF); return v }
}
