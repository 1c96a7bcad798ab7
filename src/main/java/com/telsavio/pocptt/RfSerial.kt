/*
 * Sends AT commands to a radio module over a serial device and returns the radio's reply as a
 * Reply with an ok flag and text. command opens the device path that RfProfile gives, writes one
 * command, polls for a reply line until a deadline, classifies the reply and always closes the
 * device. The other functions build command strings, and setGroup checks a Group first so that a
 * bad channel setting never reaches the port.
 */
package com.telsavio.pocptt

import android.os.SystemClock
import android.util.Log
import java.util.Locale

/**
 * Thin Kotlin facade over the radio's AT-command protocol. All actual
 * serial I/O happens in the native library. [Group.valid] checks the
 * channel settings before anything is sent.
 */
object RfSerial {
    private const val TAG = "RfSerial"

    init {
        // A failure to load the native library is caught and dropped, so initializing the object
        // does not throw.
        runCatching { System.loadLibrary("pocptt_opus") }
    }

    /** Open [RfProfile]'s device, send one AT command, read the `\r\n`-terminated reply. */
    fun command(cmd: String, timeoutMs: Long = 800L): Reply {
        val path = RfProfile.resolve()?.tty ?: return Reply(false, "รุ่นนี้ไม่มีพอร์ตควบคุมวิทยุ")
        val fd = nOpen(path, 9600)
        // A negative descriptor carries a negated errno, so -13 is reported as errno 13.
        if (fd < 0) return Reply(false, "เปิด $path ไม่ได้ (errno ${-fd})")
        try {
            val wrote = nWrite(fd, (cmd + "\r").toByteArray(Charsets.US_ASCII))
            if (wrote < 0) return Reply(false, "เขียนไม่ได้ (errno ${-wrote})")

            val buf = StringBuilder()
            val chunk = ByteArray(256)
            val deadline = SystemClock.elapsedRealtime() + timeoutMs
            // Non-positive reads sleep 20 ms and poll again. The loop ends at the first "\r\n" or
            // at the deadline, so the default 800 ms allows roughly 40 idle polls.
            while (SystemClock.elapsedRealtime() < deadline) {
                val n = nRead(fd, chunk)
                if (n > 0) {
                    buf.append(String(chunk, 0, n, Charsets.US_ASCII))
                    if (buf.contains("\r\n")) break
                } else {
                    Thread.sleep(20)
                }
            }

            val reply = buf.toString().trim()
            Log.d(TAG, "$cmd -> ${reply.ifEmpty { "(ไม่มีคำตอบ)" }}")
            return when {
                reply.isEmpty() -> Reply(false, "ไม่มีคำตอบจากวิทยุ")
                // Any reply containing ":1", such as "+DMOSETGROUP:1", counts as a refusal even
                // though text came back.
                reply.contains(":1") -> Reply(false, "วิทยุปฏิเสธคำสั่ง ($reply)")
                else -> Reply(true, reply)
            }
        } finally {
            // Runs on every return after a successful open, including the early write failure.
            nClose(fd)
        }
    }

    fun connect(): Reply = command("AT+DMOCONNECT")

    /** Firmware self-reported version. */
    fun version(): Reply = command("AT+DMOVERQ")

    fun setGroup(g: Group): Reply {
        g.valid()?.let { return Reply(false, it) }
        return command(g.toCommand())
    }

    /** Volume is clamped to 1..8. */
    fun setVolume(n: Int): Reply = command("AT+DMOSETVOLUME=${n.coerceIn(1, 8)}")

    /** Mic gain is clamped to 0..8. */
    fun setMic(n: Int): Reply = command("AT+DMOSETMIC=${n.coerceIn(0, 8)}")

    data class Reply(val ok: Boolean, val text: String)

    /** Channel config for AT+DMOSETGROUP. Defaults: CTCSS off, squelch 3. */
    data class Group(
        val bw: Int = 1,
        val txMhz: Double = 145.0,
        val rxMhz: Double = 145.0,
        val txCtcss: String = "0",
        val rxCtcss: String = "0",
        val sq: Int = 3,
        val power: Int = 1
    ) {
        // Checks the fields in a fixed order and returns the message for the first one that fails,
        // or null when all pass.
        fun valid(): String? {
            if (txMhz < 134.0 || txMhz > 174.0) return "ความถี่ส่งต้องอยู่ระหว่าง 134–174 MHz"
            if (rxMhz < 134.0 || rxMhz > 174.0) return "ความถี่รับต้องอยู่ระหว่าง 134–174 MHz"
            if (sq !in 0..8) return "squelch ต้องเป็น 0–8"
            if (bw !in 0..1) return "bandwidth ต้องเป็น 0 หรือ 1"
            if (power !in 0..1) return "power ต้องเป็น 0 หรือ 1"
            return null
        }

        // Locale.US forces a dot decimal separator, so 145.0 becomes "145.0000".
        private fun Double.mhz(): String = String.format(Locale.US, "%.4f", this)

        // With the defaults this yields "AT+DMOSETGROUP=1,145.0000,145.0000,0,0,3,1".
        fun toCommand(): String =
            "AT+DMOSETGROUP=$bw,${txMhz.mhz()},${rxMhz.mhz()},$txCtcss,$rxCtcss,$sq,$power"
    }

    // ---- native bridge ----
    @JvmStatic
    private external fun nOpen(path: String, baud: Int): Int
    @JvmStatic
    private external fun nWrite(fd: Int, data: ByteArray): Int
    @JvmStatic
    private external fun nRead(fd: Int, buf: ByteArray): Int
    @JvmStatic
    private external fun nClose(fd: Int)
}
